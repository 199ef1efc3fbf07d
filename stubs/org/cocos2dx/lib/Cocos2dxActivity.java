/*
 * Stand-in for the Cocos2d-x engine's activity, which is not available here. It is a plain
 * Activity: no GL view, no native engine, so the game shell built on it can start.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
