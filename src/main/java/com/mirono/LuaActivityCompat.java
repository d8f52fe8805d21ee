/*
 * Extends the Lua activity so its content draws edge-to-edge. onCreate turns off decor fitting,
 * and the content frame's first child gets an insets listener that adds system-bar and cutout
 * insets to its padding, remembering the amounts so later passes can subtract them. That listener
 * also sizes a top overlay view in the decor to the status-bar inset. A decor pre-draw listener
 * then recolors the overlay, the decor background and the status-bar icon contrast from the page's
 * background on every frame. Lifecycle calls, finish and Lua messages go to the runtime log, and
 * protected launches get a signature check, a watchdog and an integrity monitor until onDestroy.
 */
package com.mirono;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.ref.WeakReference;

/**
 * 如需适配android 15+边到边界面，请使用本类替代LuaActivity
 * */
public class LuaActivityCompat extends LuaActivity {
  
  /**
   * When false, the insets listener uses Insets.NONE, so the root's padding falls back to its base
   * values and content draws under the bars.
   */
  private boolean systemBarInsetsEnabled=true;
  /**
   * Held weakly so a replaced content view is not kept alive; applySystemBarInsets compares it by
   * identity to tell whether the root changed.
   */
  private WeakReference<View> insetRoot=new WeakReference<>(null);
  /**
   * The root whose background the pre-draw listener samples; every insets pass replaces it.
   */
  private WeakReference<View> statusBarColorRoot=new WeakReference<>(null);
  private ViewTreeObserver.OnPreDrawListener statusBarColorObserver;
  private View statusBarProtection;
  private int initialStatusBarColor;
  /**
   * MIN_VALUE makes the first resolved color differ, so it is logged; after that only changes are
   * logged.
   */
  private int lastAppliedStatusBarColor=Integer.MIN_VALUE;
  private long runtimeStartedElapsed;
  private RuntimeWatchdog runtimeWatchdog;
  private RuntimeIntegrityGuard.Monitor integrityMonitor;
  /**
   * Inset amounts added on top of the root's own padding. Subtracting them recovers the base: top
   * padding 32 with appliedTop 24 gives base 8.
   */
  private int appliedLeft,appliedTop,appliedRight,appliedBottom;

  @Override
  public void onCreate(Bundle savedInstanceState){
    // Taken first so elapsed_ms logged in finish covers the whole startup.
    runtimeStartedElapsed=SystemClock.elapsedRealtime();
    // The status-bar color before this class changes it; the resolver uses it to tell whether the
    // window's color was changed later.
    initialStatusBarColor=getWindow().getStatusBarColor();
    // Content must draw behind the system bars, because insets are applied by hand as padding.
    WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
    RuntimeLogStore.startSession(this,entryPath());
    try{
      // Runs before super.onCreate so a signature mismatch throws SecurityException before the Lua
      // content is set up.
      if(RuntimeIntegrityGuard.isProtectedActivity(this)){
        RuntimeIntegrityGuard.verifyOrThrow(this);
        integrityMonitor=RuntimeIntegrityGuard.monitor(this);
      }
      super.onCreate(savedInstanceState);
      RuntimeLogStore.append(this,"SYSTEM","Activity started");
      runtimeWatchdog=new RuntimeWatchdog(this);
      runtimeWatchdog.start();
      // super.onCreate may already have set content, so insets are attached here as well as in
      // onContentChanged.
      applySystemBarInsets();
    }catch(RuntimeException|Error throwable){
      RuntimeLogStore.appendCrash(this,Thread.currentThread(),throwable);
      throw throwable;
    }
  }

  @Override
  protected void onStart(){
    super.onStart();
    RuntimeLogStore.append(this,"LIFECYCLE","onStart");
  }

  @Override
  protected void onResume(){
    super.onResume();
    RuntimeLogStore.append(this,"LIFECYCLE","onResume");
  }

  @Override
  protected void onPause(){
    RuntimeLogStore.append(this,"LIFECYCLE","onPause finishing="+isFinishing());
    super.onPause();
  }

  @Override
  protected void onStop(){
    RuntimeLogStore.append(this,"LIFECYCLE","onStop finishing="+isFinishing());
    super.onStop();
  }

  @Override
  protected void onDestroy(){
    // changingConfigurations tells a recreation for a configuration change apart from a real exit.
    RuntimeLogStore.append(this,"LIFECYCLE","onDestroy finishing="+isFinishing()+" changingConfigurations="+isChangingConfigurations());
    // Both stay null if onCreate threw before creating them.
    if(runtimeWatchdog!=null)runtimeWatchdog.stop();
    if(integrityMonitor!=null)integrityMonitor.stop();
    // Detaches the pre-draw listener and the overlay from the decor view tree.
    removeStatusBarProtection();
    super.onDestroy();
    RuntimeLogStore.append(this,"LIFECYCLE","runtime cleanup completed");
  }

  @Override
  public void finish(){
    // Back navigation is logged under NAVIGATION with the time since onCreate; any other finish is
    // logged as a plain request.
    boolean systemBackNavigation=RuntimeLogStore.isSystemBackNavigation();
    RuntimeLogStore.append(this,systemBackNavigation?"NAVIGATION":"LIFECYCLE",
            RuntimeLogStore.currentStackTrace(systemBackNavigation
            ?"normal system back navigation (not a crash), elapsed_ms="+(SystemClock.elapsedRealtime()-runtimeStartedElapsed)
            :"finish() requested"));
    super.finish();
  }

  @Override
  public void sendMsg(String message){
    RuntimeLogStore.append(this,"LUA",message);
    super.sendMsg(message);
  }
  
  @Override
  public void onContentChanged(){
    // Runs after each setContentView, when the root may be new, so the drawer root is fixed up
    // before insets are attached to it.
    super.onContentChanged();
    ensureDrawerRootMatchesWindow();
    applySystemBarInsets();
  }

  /**
   * If the content's first child is a DrawerLayout, forces match_parent in both directions so the
   * drawer spans the whole window. Missing params get new FrameLayout params.
   */
  private void ensureDrawerRootMatchesWindow(){
    ViewGroup content=findViewById(android.R.id.content);
    if(content==null||content.getChildCount()==0)return;
    View root=content.getChildAt(0);
    if(!isDrawerLayout(root))return;
    ViewGroup.LayoutParams params=root.getLayoutParams();
    if(params==null){
      root.setLayoutParams(new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      RuntimeLogStore.append(this,"LAYOUT","DrawerLayout root attached as match_parent");
      return;
    }
    if(params.width!=ViewGroup.LayoutParams.MATCH_PARENT
            ||params.height!=ViewGroup.LayoutParams.MATCH_PARENT){
      params.width=ViewGroup.LayoutParams.MATCH_PARENT;
      params.height=ViewGroup.LayoutParams.MATCH_PARENT;
      root.setLayoutParams(params);
      RuntimeLogStore.append(this,"LAYOUT","DrawerLayout root corrected to match_parent");
    }
  }

  private static boolean isDrawerLayout(View view){
    // Compares class names up the superclass chain, so subclasses also match and no compile-time
    // reference to the drawer class is needed.
    for(Class<?> type=view.getClass();type!=null;type=type.getSuperclass()){
      if("androidx.drawerlayout.widget.DrawerLayout".equals(type.getName())){
        return true;
      }
    }
    return false;
  }

  /**
   * Controls whether runtime content is inset below system bars and display cutouts.
   * When disabled, content can draw edge-to-edge under the status bar, navigation bar and cutout.
   */
  public void setSystemBarInsetsEnabled(boolean enabled){
    // An unchanged flag returns early, so padding is not recomputed.
    if(systemBarInsetsEnabled==enabled)return;
    systemBarInsetsEnabled=enabled;
    // With a root attached, padding is first stripped of the previous insets and a new pass
    // reapplies them under the new flag. Without one, applySystemBarInsets tries to attach to the
    // current root.
    View root=insetRoot.get();
    if(root!=null){
      removeAppliedInsets(root);
      ViewCompat.requestApplyInsets(root);
    }else{
      applySystemBarInsets();
    }
  }

  /** Returns whether runtime content receives system bar and cutout insets. */
  public boolean isSystemBarInsetsEnabled(){
    return systemBarInsetsEnabled;
  }

  /**
   * Attaches the insets listener to the content frame's first child and replaces any earlier root.
   * It does nothing when there is no content yet.
   */
  private void applySystemBarInsets(){
    ViewGroup content=findViewById(android.R.id.content);
    if(content==null||content.getChildCount()==0)return;
    View root=content.getChildAt(0);
    View previous=insetRoot.get();
    // The same root already has the listener, so only a fresh insets pass is needed.
    if(previous==root){
      ViewCompat.requestApplyInsets(root);
      return;
    }
    // The old root gets its added padding back before the listener moves; the applied amounts
    // still describe that root at this point.
    if(previous!=null){
      removeAppliedInsets(previous);
      ViewCompat.setOnApplyWindowInsetsListener(previous,null);
    }
    insetRoot=new WeakReference<>(root);
    // Zeroed so the new root's existing padding counts entirely as base.
    appliedLeft=appliedTop=appliedRight=appliedBottom=0;
    ViewCompat.setOnApplyWindowInsetsListener(root,(view,insets)->{
      // Base padding is the current padding minus what the last pass added, so repeated passes do
      // not pile up. Padding 32 with appliedTop 24 gives base 8, and a new inset of 30 makes it
      // 38.
      int baseLeft=view.getPaddingLeft()-appliedLeft;
      int baseTop=view.getPaddingTop()-appliedTop;
      int baseRight=view.getPaddingRight()-appliedRight;
      int baseBottom=view.getPaddingBottom()-appliedBottom;
      Insets systemInsets=systemBarInsetsEnabled
              ? insets.getInsets(WindowInsetsCompat.Type.systemBars()
                      |WindowInsetsCompat.Type.displayCutout())
              : Insets.NONE;
      appliedLeft=systemInsets.left;
      appliedTop=systemInsets.top;
      appliedRight=systemInsets.right;
      appliedBottom=systemInsets.bottom;
      // The overlay height follows the top inset; when insets are disabled this is 0 and the
      // overlay is hidden.
      updateStatusBarProtection(view,systemInsets.top);
      view.setPadding(baseLeft+appliedLeft,baseTop+appliedTop,
              baseRight+appliedRight,baseBottom+appliedBottom);
      // Insets are returned unconsumed, so descendant views still receive them.
      return insets;
    });
    ViewCompat.requestApplyInsets(root);
  }

  /**
   * Creates the overlay in the decor on the first call and only resizes it afterwards. The overlay
   * is not clickable, focusable or exposed to accessibility.
   */
  private void updateStatusBarProtection(View root,int height){
    ViewGroup decor=(ViewGroup)getWindow().getDecorView();
    statusBarColorRoot=new WeakReference<>(root);
    if(statusBarProtection==null){
      statusBarProtection=new View(this);
      statusBarProtection.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      statusBarProtection.setClickable(false);
      statusBarProtection.setFocusable(false);
      decor.addView(statusBarProtection,new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,height,Gravity.TOP));
      // Registered once with the overlay. It reads whichever root statusBarColorRoot holds at that
      // moment and returns true so the frame still draws.
      statusBarColorObserver=()->{
        View activeRoot=statusBarColorRoot.get();
        if(activeRoot!=null)syncStatusBarProtectionColor(activeRoot);
        return true;
      };
      decor.getViewTreeObserver().addOnPreDrawListener(statusBarColorObserver);
    }else{
      ViewGroup.LayoutParams params=statusBarProtection.getLayoutParams();
      if(params.height!=height){
        params.height=height;
        statusBarProtection.setLayoutParams(params);
      }
    }
    statusBarProtection.setVisibility(height>0?View.VISIBLE:View.GONE);
    // Front position and maximum elevation keep the overlay above content, including views added
    // to the decor later.
    statusBarProtection.bringToFront();
    statusBarProtection.setElevation(Float.MAX_VALUE);
    statusBarProtection.setTranslationZ(Float.MAX_VALUE);
    syncStatusBarProtectionColor(root);
  }

  private void syncStatusBarProtectionColor(View root){
    if(statusBarProtection==null)return;
    int requested=rootBackgroundColor(root);
    int windowStatusBarColor=getWindow().getStatusBarColor();
    int color=resolveStatusBarProtectionColor(Build.VERSION.SDK_INT,
            initialStatusBarColor,windowStatusBarColor,requested);
    // The window must draw system bar backgrounds, with translucent status cleared, for a
    // status-bar color to take effect.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    // The decor background gets the same color, so any area it shows matches the overlay.
    getWindow().getDecorView().setBackgroundColor(color);
    // On API 35 and up the window's status bar is kept transparent and the overlay supplies the
    // color. Below that, the window's own status-bar color is set.
    if(Build.VERSION.SDK_INT>=35){
      if(getWindow().getStatusBarColor()!=Color.TRANSPARENT){
        getWindow().setStatusBarColor(Color.TRANSPARENT);
      }
    }else if(getWindow().getStatusBarColor()!=color){
      getWindow().setStatusBarColor(color);
    }
    // This runs on every pre-draw, so the background is reset only when its color differs.
    android.graphics.drawable.ColorDrawable current=
            statusBarProtection.getBackground() instanceof android.graphics.drawable.ColorDrawable
            ?(android.graphics.drawable.ColorDrawable)statusBarProtection.getBackground():null;
    if(current==null||current.getColor()!=color)statusBarProtection.setBackgroundColor(color);
    statusBarProtection.bringToFront();
    WindowInsetsControllerCompat controller=WindowCompat.getInsetsController(
            getWindow(),getWindow().getDecorView());
    // Luminance above 0.5 selects dark status-bar icons; a white page has luminance 1.0.
    controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color)>0.5);
    // Logged only on change, because this runs every frame.
    if(lastAppliedStatusBarColor!=color){
      lastAppliedStatusBarColor=color;
      RuntimeLogStore.append(this,"SYSTEM_BAR",
              "initial="+colorHex(initialStatusBarColor)
              +" requested="+colorHex(windowStatusBarColor)
              +" page="+colorHex(requested)
              +" applied="+colorHex(color)
              +" window="+colorHex(getWindow().getStatusBarColor())
              +" overlay="+statusBarProtection.getWidth()+"x"+statusBarProtection.getHeight()
              +"@"+statusBarProtection.getX()+","+statusBarProtection.getY());
    }
  }

  /**
   * Static and free of instance state. When the resolver rejects the window's requested color, the
   * page color is used. A translucent request is composited over the page, so 50%-alpha black over
   * white gives mid-gray; an opaque request is used as is.
   */
  static int resolveStatusBarProtectionColor(int apiLevel,int initialStatusBarColor,
                                             int requestedStatusBarColor,int pageColor){
    if(!SystemBarColorResolver.shouldUseRequestedColor(
            apiLevel,initialStatusBarColor,requestedStatusBarColor))return pageColor;
    if(Color.alpha(requestedStatusBarColor)<255)return ColorUtils.compositeColors(requestedStatusBarColor,pageColor);
    return requestedStatusBarColor;
  }

  private int rootBackgroundColor(View root){
    int color=findPageBackgroundColor(root,0);
    // With no colored background found, the page counts as white.
    if(Color.alpha(color)==0)color=Color.WHITE;
    return color;
  }

  /**
   * Depth-first search that skips views that are not visible and stops recursing below depth 6,
   * returning the first page color found. If none is found, it returns this view's own color, such
   * as white or transparent. A white root with a gray child yields the gray.
   */
  private int findPageBackgroundColor(View view,int depth){
    int color=drawableColor(view.getBackground());
    if(isPageColor(color))return color;
    if(view instanceof ViewGroup&&depth<6){
      ViewGroup group=(ViewGroup)view;
      for(int i=0;i<group.getChildCount();i++){
        View child=group.getChildAt(i);
        if(child.getVisibility()!=View.VISIBLE)continue;
        int childColor=findPageBackgroundColor(child,depth+1);
        if(isPageColor(childColor))return childColor;
      }
    }
    return color;
  }

  /**
   * A ColorDrawable gives its color, a GradientDrawable its first gradient color or else its solid
   * color. Any other drawable counts as transparent.
   */
  private int drawableColor(Drawable drawable){
    if(drawable instanceof android.graphics.drawable.ColorDrawable){
      return ((android.graphics.drawable.ColorDrawable)drawable).getColor();
    }
    if(drawable instanceof android.graphics.drawable.GradientDrawable){
      android.graphics.drawable.GradientDrawable gradient=
              (android.graphics.drawable.GradientDrawable)drawable;
      int[] colors=gradient.getColors();
      if(colors!=null&&colors.length>0)return colors[0];
      if(gradient.getColor()!=null)return gradient.getColor().getDefaultColor();
    }
    return Color.TRANSPARENT;
  }

  private boolean isPageColor(int color){
    // Near-white counts as no page color, but light grays qualify: 0xFFF5F5F5 has luminance about
    // 0.91.
    return Color.alpha(color)!=0&&color!=Color.WHITE&&ColorUtils.calculateLuminance(color)<0.96;
  }

  private String colorHex(int color){
    // Eight uppercase hex digits in ARGB order.
    return String.format(java.util.Locale.US,"#%08X",color);
  }

  private void removeStatusBarProtection(){
    View decor=getWindow().getDecorView();
    // A view tree observer that is no longer alive throws when listeners are removed from it,
    // hence the check.
    if(statusBarColorObserver!=null&&decor.getViewTreeObserver().isAlive()){
      decor.getViewTreeObserver().removeOnPreDrawListener(statusBarColorObserver);
    }
    if(statusBarProtection!=null&&statusBarProtection.getParent() instanceof ViewGroup){
      ((ViewGroup)statusBarProtection.getParent()).removeView(statusBarProtection);
    }
    // Cleared so a later updateStatusBarProtection would build a new overlay and listener.
    statusBarColorObserver=null;
    statusBarProtection=null;
    statusBarColorRoot.clear();
  }

  private void removeAppliedInsets(View root){
    root.setPadding(root.getPaddingLeft()-appliedLeft,root.getPaddingTop()-appliedTop,
            root.getPaddingRight()-appliedRight,root.getPaddingBottom()-appliedBottom);
    // Zeroed so a second call leaves the padding unchanged.
    appliedLeft=appliedTop=appliedRight=appliedBottom=0;
  }

  private String entryPath(){
    // The path of the launch intent's data URI, or an empty string when there is no intent or no
    // data.
    android.net.Uri uri=getIntent()!=null?getIntent().getData():null;
    return uri!=null?uri.getPath():"";
  }
}
