/*
 * Lays out a child view through the coordinator parent, then records the child's top and left in a
 * helper and moves the view by the gap between those recorded values and its current position. The
 * helper is created on the first layout and kept afterwards. Subclasses can override layoutChild
 * to place the child differently before the position is recorded.
 */
package app.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.datepicker.m_2;

import h0.v0_2;

import java.util.WeakHashMap;

public abstract class ViewOffsetBehavior extends v.a_2 {
   public m_2 offsetHelper;

   public ViewOffsetBehavior() {
   }

   @Override
   public boolean g(CoordinatorLayout parent, View child, int layoutDirection) {
      this.layoutChild(parent, child, layoutDirection);
      // The helper is built once, around the first child passed in, and the same helper is reused
      // on every later layout.
      if(this.offsetHelper == null) {
         this.offsetHelper = new m_2(child);
      }

      // remember the laid-out position, then move the view back onto it
      m_2 helper = this.offsetHelper;
      View view = helper.a;
      helper.b = view.getTop();
      helper.c = view.getLeft();
      helper = this.offsetHelper;
      view = helper.a;
      int offset = view.getTop();
      // The shift is the recorded top b minus the current top; with both at 120, as they are right
      // after recording, it is 0.
      offset = 0 - (offset - helper.b);
      WeakHashMap viewMap = v0_2.a;
      view.offsetTopAndBottom(offset);
      offset = view.getLeft();
      view.offsetLeftAndRight(0 - (offset - helper.c));
      return true;
   }

   public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
      parent.p(child, layoutDirection);
   }
}
