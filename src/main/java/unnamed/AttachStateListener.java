/*
 * Reacts to a view being attached to or detached from its window, with the behaviour chosen by
 * kind and applied to target; the target's type must match the kind, or the cast throws
 * ClassCastException. Kind 0 keeps a component-callbacks registration on the application context
 * in step with attachment, and its registered flag pairs each register with one unregister. Kinds
 * 1 and 2 drop a global layout listener when the view is detached. Kind 3 disposes a tracker
 * unless an ancestor is already being disposed. Kinds 1 and 2, and any kind not listed, remove
 * this listener on detach, so they act once.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import java.util.Iterator;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
   public final int kind;
   public final Object target;

   public AttachStateListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   private final void handleAttach(View view) { }
   private final void handleDetachCheck(View view) { }
   private final void handleDetachRelease(View view) { }
   private final void handleAttachRelease(View view) { }

   @Override
   public final void onViewAttachedToWindow(View view) {
      // Only kind 0 does anything on attach; the other kinds wait for detach.
      switch(this.kind) {
      case 0:
         ComponentCallbackRegistry holder = (ComponentCallbackRegistry)this.target;
         Context context = view.getContext();
         if (!holder.registered) {
            context.getApplicationContext().registerComponentCallbacks(holder.callbacks);
            holder.registered = true;
         }
         break;
      }
   }

   @Override
   public final void onViewDetachedFromWindow(View view) {
      switch(this.kind) {
      case 0: {
         ComponentCallbackRegistry holder = (ComponentCallbackRegistry)this.target;
         Context context = view.getContext();
         if (holder.registered) {
            context.getApplicationContext().unregisterComponentCallbacks(holder.callbacks);
            holder.registered = false;
         }
         break;
      }
      case 1: {
         LayoutObserverHolder holder = (LayoutObserverHolder)this.target;
         if (holder.treeObserver != null) {
            // A ViewTreeObserver that is no longer alive throws when used, so the view's current
            // observer replaces it before the listener is removed.
            if (!holder.treeObserver.isAlive()) {
               holder.treeObserver = view.getViewTreeObserver();
            }

            holder.treeObserver.removeGlobalOnLayoutListener(holder.layoutListener);
         }

         view.removeOnAttachStateChangeListener(this);
         break;
      }
      case 2: {
         PreDrawHolder holder = (PreDrawHolder)this.target;
         if (holder.treeObserver != null) {
            if (!holder.treeObserver.isAlive()) {
               holder.treeObserver = view.getViewTreeObserver();
            }

            holder.treeObserver.removeGlobalOnLayoutListener(holder.layoutListener);
         }

         view.removeOnAttachStateChangeListener(this);
         break;
      }
      case 3: {
         ParentTracker manager = (ParentTracker)this.target;
         ViewParent parent = manager.getParent();
         // A null parent gives an empty sequence, so dispose runs at once.
         Iterator iterator = (parent == null
               ? EmptySequenceHolder.INSTANCE
               : new SequenceBuilder(2, new ParentSequenceFactory(14, parent), Transforms.INSTANCE)).iterator();

         // Skip disposal while any ancestor view carries the tag set to true.
         while (iterator.hasNext()) {
            ViewParent ancestor = (ViewParent)iterator.next();
            // Parents that are not Views carry no tags and are skipped.
            if (!(ancestor instanceof View)) {
               continue;
            }

            Object tag = ((View)ancestor).getTag(R.id.tag_is_being_disposed);
            Boolean flag = tag instanceof Boolean ? (Boolean)tag : null;
            if (flag != null ? flag.booleanValue() : false) {
               return;
            }
         }

         manager.dispose();
         break;
      }
      default:
         // Any other kind unhooks itself and then cancels the target with a null argument.
         view.removeOnAttachStateChangeListener(this);
         ((DisposableTarget)this.target).cancel(null);
      }
   }
}
