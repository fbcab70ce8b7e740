package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wrapper around a {@link PopupWindow} holding its content view and background.
 */
@SuppressWarnings("deprecation")
public class PopupWindows {
   protected Context context;
   protected PopupWindow popupWindow;
   protected WindowManager windowManager;
   protected View contentView;
   protected Drawable background = null;
   
 
   /**
    * Constructor.
    * 
    * @param context
    *            Context
    */
   public PopupWindows(Context context) {
      this.context = context;

      popupWindow = new PopupWindow(context);

      windowManager = (WindowManager) context
            .getSystemService(PrefStrings.decode(""));
   }

   /**
    * On show
    */
   protected void onShow() {
   }

   /**
    * On pre show
    */
   protected void preShow() {
   }

   protected void show(int width) {
      if (contentView == null)
         throw new IllegalStateException(CryptoUtil.decode(""));

      preShow();
      
      if( background == null )
         popupWindow.setBackgroundDrawable(new BitmapDrawable());
      else
         popupWindow.setBackgroundDrawable(background);
      
      if( width > 0 )
         popupWindow.setWidth(width);
      else
         popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
      
      popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
      popupWindow.setTouchable(true);
      popupWindow.setFocusable(true);
      popupWindow.setOutsideTouchable(true);
      
      popupWindow.setContentView(contentView);
   }

   /**
    * Set content view.
    * 
    * @param layoutResID
    *            Resource id
    */
   public void setContentView(int layoutResID) {
      LayoutInflater inflator = (LayoutInflater) context
            .getSystemService(PrefStrings.decode(""));
      setContentView(inflator.inflate(layoutResID, null));
   }

   /**
    * Set content view.
    * 
    * @param root
    *            Root view
    */
   public void setContentView(View root) {
      contentView = root;
      popupWindow.setContentView(root);
   }

   /**
    * Dismiss the popup window.
    */
   public void dismiss() {
      popupWindow.dismiss();
   }

   public void setBackgroundDrawable(Drawable background) {
      this.background = background;
   }

   /**
    * Listener that is called when this popup window is dismissed.
    * 
    * @param listener
    *            Listener
    */
   public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
      popupWindow.setOnDismissListener(listener);
   }
}
