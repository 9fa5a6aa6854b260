/*
 * A circular on-screen joystick that turns a held drag into repeated movement deltas and a short,
 * still tap into a click. Touch events set normalized axis values and a steering flag. A
 * main-thread runnable, reposted every 33 ms while a pointer is held, reads those values and
 * reports scaled deltas to the listener. stop() is the shared reset path used on release, cancel,
 * disable and detach, and onDraw reads the same axes to place the knob.
 */
package com.zenretec.lgcursor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

public final class JoystickView extends View {
    /**
     * onMove receives one tick's x and y deltas; onClick is fired from performClick.
     */
    public interface Listener { void onMove(double dx, double dy); void onClick(); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private Listener listener;
    /**
     * The axes stay within a unit circle because axes() normalizes them, and setSensitivity keeps
     * sensitivity between 0.25 and 2.5.
     */
    private float xAxis, yAxis, downX, downY, sensitivity = 1f;
    private long downAt, lastTick;
    /**
     * -1 means no touch is tracked, which also makes tick stop reposting itself.
     */
    private int activePointer = -1;
    private boolean steering;
    private int accent = Color.rgb(91,230,201);
    private final Runnable tick = new Runnable(){public void run(){
        if(activePointer==-1||!isEnabled()) return;
        // Elapsed time is clamped to 1–60 ms, so a stalled frame cannot cause one huge jump.
        long now=SystemClock.uptimeMillis(); double dt=Math.min(0.06,Math.max(0.001,(now-lastTick)/1000.0)); lastTick=now;
        // Below magnitude 0.09 nothing moves; at m=0.5, n≈0.451 and n^1.6≈0.28, so with
        // sensitivity 1 and dt 0.033 each axis pair moves about 9.2 units in total, versus 33 at
        // full deflection.
        double m=Math.sqrt(xAxis*xAxis+yAxis*yAxis); double dead=0.09;
        // Outside the dead zone, speed follows a power curve scaled by sensitivity and frame time
        if(steering && m>dead && listener!=null){double n=(m-dead)/(1-dead); double speed=1000.0*Math.pow(n,1.6)*sensitivity*dt; listener.onMove(xAxis/m*speed,yAxis/m*speed);} 
        // The runnable keeps itself alive until stop removes it or the guard returns early.
        handler.postDelayed(this,33);
    }};
    public JoystickView(Context c){super(c); touchSlop=ViewConfiguration.get(c).getScaledTouchSlop(); setFocusable(true); setClickable(true); setContentDescription("TV pointer joystick. Drag and hold to move. Release to stop. Tap the center to click."); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);}
    public void setListener(Listener l){listener=l;}
    public void setSensitivity(float value){sensitivity=Math.max(.25f,Math.min(2.5f,value));}
    public void setAccent(int color){accent=color;invalidate();}
    /**
     * Clears all gesture state and gives touch interception back to the parent.
     */
    public void stop(){handler.removeCallbacks(tick);activePointer=-1;xAxis=yAxis=0;steering=false;if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false);invalidate();}
    @Override public void setEnabled(boolean enabled){if(!enabled)stop();super.setEnabled(enabled);invalidate();}
    private float dp(float v){return v*getResources().getDisplayMetrics().density;}
    /**
     * An 18 dp margin is kept and the result is at least 1, so the gradients and the division in
     * axes() never get zero.
     */
    private float radius(){return Math.max(1,Math.min(getWidth(),getHeight())/2f-dp(18));}
    /**
     * Width prefers 300 dp, and height prefers the smaller of that width and 300 dp.
     */
    @Override protected void onMeasure(int w,int h){int s=(int)dp(300);int rw=resolveSize(s,w);setMeasuredDimension(rw,resolveSize(Math.min(rw,s),h));}
    @Override protected void onDraw(Canvas c){
        super.onDraw(c);float cx=getWidth()/2f,cy=getHeight()/2f,r=radius();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cx,cy,r,new int[]{0xFF152C38,0xFF101F2C,0xFF0C1825},null,Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,r,paint);paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(0xFF25404C);c.drawCircle(cx,cy,r,paint);
        paint.setColor(0xFF1C3341);c.drawCircle(cx,cy,r*.67f,paint);c.drawCircle(cx,cy,r*.34f,paint);
        paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(isEnabled()?0xFF62838C:0xFF3A4E5C);
        float a=r*.82f,L=dp(4);
        c.drawLine(cx-L,cy-a+L,cx,cy-a,paint);c.drawLine(cx,cy-a,cx+L,cy-a+L,paint);c.drawLine(cx-L,cy+a-L,cx,cy+a,paint);c.drawLine(cx,cy+a,cx+L,cy+a-L,paint);
        c.drawLine(cx-a+L,cy-L,cx-a,cy,paint);c.drawLine(cx-a,cy,cx-a+L,cy+L,paint);c.drawLine(cx+a-L,cy-L,cx+a,cy,paint);c.drawLine(cx+a,cy,cx+a-L,cy+L,paint);
        // The knob travels at most 0.61 of the radius because the axis magnitude never exceeds 1.
        float kr=r*.29f;float knobX=cx+xAxis*r*.61f,knobY=cy+yAxis*r*.61f;
        paint.setStyle(Paint.Style.FILL);paint.setColor(0x55000000);c.drawCircle(knobX,knobY+dp(5),kr+dp(2),paint);
        int base=isEnabled()?accent:0xFF617480;int edge=isEnabled()?blend(accent,0xFF123841,.45f):0xFF32424E;
        paint.setShader(new RadialGradient(knobX-kr*.3f,knobY-kr*.4f,kr*1.65f,base,edge,Shader.TileMode.CLAMP));
        c.drawCircle(knobX,knobY,kr,paint);paint.setShader(null);
        paint.setColor(isEnabled()?0xFF113D42:0xFFA5B5C0);
        for(int iy=-1;iy<=1;iy++)for(int ix=-1;ix<=1;ix++)c.drawCircle(knobX+ix*dp(7),knobY+iy*dp(7),dp(1.5f),paint);
    }
    /**
     * Interpolates each channel linearly and returns an opaque colour, so ratio .45 keeps 55% of
     * a.
     */
    private static int blend(int a,int b,float ratio){float inv=1-ratio;int r=(int)(Color.red(a)*inv+Color.red(b)*ratio);int g=(int)(Color.green(a)*inv+Color.green(b)*ratio);int bl=(int)(Color.blue(a)*inv+Color.blue(b)*ratio);return Color.rgb(r,g,bl);}
    /**
     * Full deflection is reached at 74% of the radius: with radius 100, a touch 74 px right gives
     * xAxis 1, and one 148 px right gives 2, which is scaled back to 1.
     */
    private void axes(float x,float y){float r=radius()*.74f;xAxis=(x-getWidth()/2f)/r;yAxis=(y-getHeight()/2f)/r;float m=(float)Math.sqrt(xAxis*xAxis+yAxis*yAxis);if(m>1){xAxis/=m;yAxis/=m;}invalidate();}
    @Override public boolean onTouchEvent(MotionEvent e){if(!isEnabled())return false;switch(e.getActionMasked()){
        // A press within 0.3 of the centre does not steer yet, so it can still become a tap.
        // Blocking parent interception keeps scrolling containers from taking the drag.
        case MotionEvent.ACTION_DOWN:activePointer=e.getPointerId(0);downX=e.getX();downY=e.getY();downAt=lastTick=SystemClock.uptimeMillis();axes(downX,downY);steering=Math.sqrt(xAxis*xAxis+yAxis*yAxis)>.3;getParent().requestDisallowInterceptTouchEvent(true);handler.post(tick);return true;
        // Moving past touch slop from the press point turns steering on, and losing the tracked
        // pointer ends the gesture.
        case MotionEvent.ACTION_MOVE:int idx=e.findPointerIndex(activePointer);if(idx<0){stop();return true;}float x=e.getX(idx),y=e.getY(idx);if(Math.hypot(x-downX,y-downY)>touchSlop)steering=true;axes(x,y);return true;
        case MotionEvent.ACTION_POINTER_UP:if(e.getPointerId(e.getActionIndex())==activePointer)stop();return true;
        // A short, still touch that never started steering counts as a click
        case MotionEvent.ACTION_UP:boolean click=activePointer!=-1&&!steering&&Math.hypot(e.getX()-downX,e.getY()-downY)<=touchSlop&&SystemClock.uptimeMillis()-downAt<650;stop();if(click)performClick();return true;
        case MotionEvent.ACTION_CANCEL:stop();return true;
    }return true;}
    @Override public boolean performClick(){super.performClick();if(isEnabled()&&listener!=null)listener.onClick();return true;}
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setClassName("android.widget.Button");info.setText("Pointer joystick. Use the navigation buttons for accessible directional control.");}
    /**
     * Stopping first removes the posted runnable so it does not keep running after detach.
     */
    @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
}
