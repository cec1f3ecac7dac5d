/*
 * Flattens a list of sections into one ListView row sequence, where each section gives a header
 * row followed by its child rows. A subclass supplies the section count, section sizes, child
 * items and both kinds of views. Every position-based adapter call goes through traverseSections,
 * which maps a flat position to a header or to a (section, child) pair and hands it to an
 * observer. The row count is cached and recomputed only after a notify call marks it stale.
 */
package com.cylatra.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.jetbrains.annotations.NotNull;

/*
 *  Abstract class, which helps to divide items of adapter to sections.
 *  An adapter should extend that class.
 */

public abstract class SectionedListAdapter extends BaseAdapter {
   /**
    * Returned by getItemViewType; ListView needs these to lie between 0 and getViewTypeCount() -
    * 1, which is 2.
    */
   public static final int ITEM_TYPE_SECTION = 0;
   public static final int ITEM_TYPE_CHILD = 1;
   /**
    * Cache for getCount: totalCount is recomputed only while invalidated is true, so a subclass
    * must call notifyDataSetChanged or notifyDataSetInvalidated after its sections change.
    */
   private boolean invalidated = true;
   private int totalCount;

   @Override
   public boolean areAllItemsEnabled() {
      return false;
   }

   @Override
   public boolean isEnabled(int position) {
      return traverseSections(position, ENABLED_TRAVERSE_OBSERVER);
   }

   @Override
   public void notifyDataSetChanged() {
      invalidated = true;
      super.notifyDataSetChanged();
   }

   @Override
   public void notifyDataSetInvalidated() {
      invalidated = true;
      super.notifyDataSetInvalidated();
   }

   /**
    * Each section adds its size plus one header row, so sections of sizes 2 and 3 give 3 + 4 = 7
    * rows.
    */
   @Override
   public int getCount() {
      if (invalidated) {
         totalCount = 0;
         for (int i = 0; i < getSectionsCount(); i++) {
            totalCount += getSectionSize(i) + 1;// +1 for section header
         }
         invalidated = false;
      }
      return totalCount;
   }

   /**
    * Header rows yield null and child rows yield getChildItem.
    */
   @Override
   public Object getItem(int position) {
      return traverseSections(position, ITEM_TRAVERSE_OBSERVER);
   }

   /**
    * Puts the section in the high 32 bits and the child index in the low bits, so section 2 child
    * 5 gives (2 << 32) | 5.
    */
   @Override
   public long getItemId(int position) {
      return traverseSections(position, ITEM_ID_TRAVERSE_OBSERVER);
   }

   @Override
   public boolean hasStableIds() {
      return false;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // The shared observer carries this call's convertView and parent, so it must be set up
      // before the traversal that reads them.
      viewTraverseObserver.setup(convertView, parent);
      return traverseSections(position, viewTraverseObserver);
   }

   @Override
   public int getItemViewType(int position) {
      return traverseSections(position, ITEM_TYPE_TRAVERSE_OBSERVER);
   }

   @Override
   public int getViewTypeCount() {
      return 2;// sections + children
   }

   @Override
   public boolean isEmpty() {
      return getCount() == 0;
   }

   /**
    * Steps past one header row and then the section's children, section by section. With sizes 2
    * and 3, position 4 drops to 3 after the first header and is not below 2, so it drops to 1; the
    * second header takes it to 0, which gives onChild(1, 0).
    */
   private <T> T traverseSections(int position, @NotNull TraverseObserver<T> observer) {
      int cur = position;
      for (int i = 0; i < getSectionsCount(); i++) {
         if (cur == 0) {
            return observer.onSection(i);
         }
         cur--;
         int secSize = getSectionSize(i);
         if (cur < secSize) {
            return observer.onChild(i, cur);
         }
         cur -= secSize;
      }
      // Reached when position is at or past the total row count.
      throw new IndexOutOfBoundsException("To big index for this adapter: " + position);
   }

   protected abstract int getSectionsCount();

   /**
    * Counts child rows only; the header row is added by getCount and traverseSections.
    */
   protected abstract int getSectionSize(int sectionNumber);

   protected abstract Object getChildItem(int sectionNumber, int childNumber);

   protected abstract View getSectionView(int sectionNumber, View convertView, ViewGroup parent);

   protected abstract View getChildView(int sectionNumber, int childNumber, View convertView, ViewGroup parent);

   private interface TraverseObserver<ReturnType> {
      ReturnType onSection(int section);

      ReturnType onChild(int section, int cur);
   }

   private class ViewTraverseObserver implements TraverseObserver<View> {
      private View view;
      private ViewGroup viewGroup;

      public void setup(View view, ViewGroup viewGroup) {
         this.view = view;
         this.viewGroup = viewGroup;
      }

      @Override
      public View onSection(int section) {
         return getSectionView(section, view, viewGroup);
      }

      @Override
      public View onChild(int section, int cur) {
         return getChildView(section, cur, view, viewGroup);
      }
   }

   private final ViewTraverseObserver viewTraverseObserver = new ViewTraverseObserver();

   /**
    * Not static because it calls the instance method getChildItem; the static observers use no
    * instance state.
    */
   private final TraverseObserver<Object> ITEM_TRAVERSE_OBSERVER =new TraverseObserver<Object>() {
      @Override
      public Object onSection(int section) {
         return null;
      }

      @Override
      public Object onChild(int section, int cur) {
         return getChildItem(section, cur);
      }
   };

   private static final TraverseObserver<Long> ITEM_ID_TRAVERSE_OBSERVER = new TraverseObserver<Long>() {

      @Override
      public Long onSection(int section) {
         return ((long) section) << 32;
      }

      @Override
      public Long onChild(int section, int cur) {
         return (((long) section) << 32) | cur;
      }
   };

   private static final TraverseObserver<Boolean> ENABLED_TRAVERSE_OBSERVER = new TraverseObserver<Boolean>() {
      @Override
      public Boolean onSection(int section) {
         return false;
      }

      @Override
      public Boolean onChild(int section, int cur) {
         return true;
      }
   };

   private static final TraverseObserver<Integer> ITEM_TYPE_TRAVERSE_OBSERVER = new TraverseObserver<Integer>() {
      @Override
      public Integer onSection(int section) {
         return ITEM_TYPE_SECTION;
      }

      @Override
      public Integer onChild(int section, int cur) {
         return ITEM_TYPE_CHILD;
      }
   };
}
