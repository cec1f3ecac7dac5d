/*
 * Builds a view from the skin_view layout whose logo image and gradient background are chosen by a
 * skin id, and makes the logo clickable.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylatra.R;

public class SkinView extends LinearLayout {
   public SkinView(Context context, int selectedSkinId) {
      super(context);

      final LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(R.layout.skin_view, this);

      final ImageView logoView = (ImageView)findViewById(R.id.logo);

      // Id 1 selects the first pair of drawables; every other id falls to the default pair.
      switch (selectedSkinId) {
      case 1:
         logoView.setBackgroundResource(R.drawable.background_gradient_pdr);
         logoView.setImageResource(R.drawable.splash_pdr);
         break;
      default:
         logoView.setBackgroundResource(R.drawable.background_gradient_dark);
         logoView.setImageResource(R.drawable.splash_ah);
         break;
      }
      logoView.setClickable(true);
   }
}
