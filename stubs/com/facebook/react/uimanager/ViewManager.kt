// Stand-in for React Native's ViewManager: only named as the element type of a package's list.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
