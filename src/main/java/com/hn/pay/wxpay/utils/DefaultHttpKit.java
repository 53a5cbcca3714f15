/*
 * Package-private HTTP delegate that inherits AbstractHttpDelegate without overriding anything.
 */
package com.hn.pay.wxpay.utils;

import com.ijpay.core.http.AbstractHttpDelegate;

class DefaultHttpKit extends AbstractHttpDelegate {

}
