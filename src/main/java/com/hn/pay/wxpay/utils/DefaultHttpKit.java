package com.hn.pay.wxpay.utils;

/**
 * Package-private and adds nothing; every behaviour comes from AbstractHttpDelegate.
 */
class DefaultHttpKit extends AbstractHttpDelegate {

}
