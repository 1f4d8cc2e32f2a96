/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.weltaria.easypano.util;

public class MUtil {
}
