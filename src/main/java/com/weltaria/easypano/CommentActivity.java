/*
 * Lets the signed-in user post a comment on a panorama. The intent supplies the panorama id and
 * the owner's account id. Pressing done sends the text through the injected comment service on a
 * background task, which shows a toast and closes the screen when the service reports success.
 */
package com.weltaria.easypano;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.ICommentService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

public class CommentActivity extends CommonActivity {

	@Inject
	private ICommentService commentService;
	
	@InjectView(R.id.done)
	private Button done;
	
	@InjectView(R.id.comment_content)
	private EditText contentEdit;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.comment);
		
		// The poster's id is captured once here, so the click handler does not see a user change
		// made after the screen opens.
		final Integer doAccountId = this.getCurUser().getAccountId();
		
		initBack();
		
		// Bundle.getInt yields 0 for an absent key; getExtras itself must be non-null or this line
		// throws.
		final Integer panoId = this.getIntent().getExtras().getInt("PanoID");
		final Integer accountId = this.getIntent().getExtras().getInt("AccountID");
		
		done.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The arguments go in the fixed order doTask reads them back: poster, panorama
				// owner, panorama, then the text.
				new CommentTask(CommentActivity.this).execute(doAccountId, accountId, panoId, contentEdit.getText().toString());
			}
			
		});
		
	}
	
	static class CommentTask extends NetworkWeakAsyncTask<Object, Void, Void, CommentActivity> {

		public CommentTask(CommentActivity context) {
			super(context);
		}

		@Override
		protected Void doTask(CommentActivity target, Object... params) {
			
			Integer doAccountId = (Integer)params[0];
			Integer byAccountId = (Integer)params[1];
			Integer panoId = (Integer)params[2];
			String detail = (String)params[3];
			
			IResult result = target.commentService.addComment(doAccountId, byAccountId, panoId, detail);
			
			if (result.isSuccess()) {
				target.toast("Success.");
				target.finish();
			}
			
			return null;
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
