package com.mirono;

import android.widget.Toast;

import androidx.activity.ComponentActivity;

/**
 * Base activity of the Lua runtime screens; LuaActivityCompat extends it.
 */
public class LuaActivity extends ComponentActivity {

  /** Shows a short message sent by a Lua script. */
  public void sendMsg(String message){
    Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
  }
}
