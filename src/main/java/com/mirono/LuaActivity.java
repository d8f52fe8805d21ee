package com.mirono;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.pelvavo.mobile.runtime.AndLuaPreviewContent;
import com.pelvavo.mobile.runtime.AndLuaPreviewRenderer;

import java.io.File;

/**
 * Base activity of the Lua runtime screens; LuaActivityCompat extends it. It shows the layout
 * (layout.aly) beside the entry file that the intent's data names.
 */
public class LuaActivity extends ComponentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    Uri data=getIntent().getData();
    if(data==null||data.getPath()==null)return;
    try{
      AndLuaPreviewContent content=new AndLuaPreviewRenderer(this).render(new File(data.getPath()).getParentFile());
      setTitle(content.getTitle());
      setContentView(content.getRoot());
    }catch(IllegalArgumentException error){
      sendMsg(error.getMessage());
    }
  }

  /** Shows a short message sent by a Lua script. */
  public void sendMsg(String message){
    Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
  }
}
