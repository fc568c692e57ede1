/* Stand-in for React Native's ViewManager (see ../React.kt): the app supplies none. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
