/*
 * Room detail screen adding nothing to the behaviour of BaseDetailsActivity.
 */
package com.teldevio.android.app.rooms;

public class RoomDetailsActivity extends BaseDetailsActivity {
}
