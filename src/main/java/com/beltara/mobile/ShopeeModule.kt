/*
 * Registers the native module "Shopee" with React Native; FfmpegPackage creates it beside the
 * others, and nothing else of it is called yet.
 */
package com.beltara.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ShopeeModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "Shopee"
}
