/*
 * Before the base tap handling runs, sets whether the soft keyboard may open from the FreeView's
 * edit lock. After that handling it tells the FreeView the tap is done, and returns the base
 * result unchanged.
 */
package org.caltevan.edit;

import android.view.MotionEvent;

import com.myopicmobile.mywarrior.android.GestureHandler;

/**
 * <p>
 * 用于FreeView的触摸手势监听器。
 * 该类继承自com.myopicmobile.mywarrior.android.GestureHandler类，
 * 重写了onSingleTapUp(MotionEvent event)单击事件方法：
 * 单击前根据FreeView是否锁定编辑来设置是否弹出输入法，单击处理完后通知FreeView。
 * </p>
 * */
class TapGestureListener extends GestureHandler {

    TapGestureListener(FreeView freeView) {
        super(freeView);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event){
        if(view instanceof FreeView){
            showSoftInput = !((FreeView)view).isEditLocked();
        }
        boolean ret = super.onSingleTapUp(event);
        if(view instanceof FreeView){
            ((FreeView)view).onSingleTapDone();
        }
        return ret;
    }

}
