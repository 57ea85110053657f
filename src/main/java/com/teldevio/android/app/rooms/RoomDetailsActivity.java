/*
 * Room detail screen adding nothing to the behaviour of RoomDetailsActivity2.
 */
package com.teldevio.android.app.rooms;

public class RoomDetailsActivity extends RoomDetailsActivity2 {
}
