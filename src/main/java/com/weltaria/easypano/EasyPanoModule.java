/*
 * Binds each service and channel interface to a single instance created when the module is
 * configured. Every injection point therefore shares the same account, panorama and comment
 * services, and the same HTTP and memory channels.
 */
package com.weltaria.easypano;

import android.content.SharedPreferences;

import com.weltaria.easypano.net.HttpChannel;
import com.weltaria.easypano.net.IHttpChannel;
import com.weltaria.easypano.net.IMemoryChannel;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.MemoryChannel;
import com.weltaria.easypano.service.AccountService;
import com.weltaria.easypano.service.CommentService;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.ICommentService;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.PanoService;

import roboguice.config.AbstractAndroidModule;

public class EasyPanoModule extends AbstractAndroidModule {
     
     private SharedPreferences sp;
     public EasyPanoModule(SharedPreferences sp) {
          this.sp = sp;
     }
     
     @Override
     protected void configure() {
          bindServices();
          bindChannels();
     }
     
     public void inject(Object object) {
          requestInjection(object);
     }

     
     protected void bindServices() {
    	 bind(IAccountService.class).toInstance(new AccountService());
    	 bind(IPanoService.class).toInstance(new PanoService());
    	 bind(ICommentService.class).toInstance(new CommentService());
     }

     protected void bindChannels() {
          // One HttpChannel instance goes both into ImageLoader's static field and into the
          // binding, so ImageLoader and anything injected with IHttpChannel use the same channel.
          IHttpChannel httpChannel = new HttpChannel();
          ImageLoader.httpChannel = httpChannel;
          bind(IHttpChannel.class).toInstance(httpChannel);
          // MemoryChannel is built on the preferences given to the constructor, so they must be
          // set before configure runs.
          bind(IMemoryChannel.class).toInstance(new MemoryChannel(sp));
     }
     
}
