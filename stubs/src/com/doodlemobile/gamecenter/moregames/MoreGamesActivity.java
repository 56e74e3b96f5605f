/* Stand-in for Doodle Mobile's "more games" screen: a plain Activity. */
package com.doodlemobile.gamecenter.moregames;

import android.app.Activity;

public class MoreGamesActivity extends Activity {
}
