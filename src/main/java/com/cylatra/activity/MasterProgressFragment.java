/*
 * Shows the wizard's step titles as a list, highlights the current one, and lets the user jump to
 * an adjacent step by tapping it. The host activity must implement OnChangePositionListener;
 * onAttach binds it and builds the titles, and onCreateView creates the adapter. The host then
 * pushes position and readiness back through setCurrentPosition and setNextReady. A tap first
 * moves the highlight, then tells the host.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cylatra.R;

public class MasterProgressFragment extends SherlockFragment{

    public interface OnChangePositionListener{
        public void positionChange( int position );
    }

    private ListView listView;

    private Adapter adapter;

    private OnChangePositionListener listener;

    private String[] steps;

    private int currentPosition = 0;
    private boolean isNextReady = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement the listener.
        listener = (OnChangePositionListener) activity;

        // Four titles, indexed by step position.
        steps = new String[] {
                getString(R.string.masterHello),
                getString(R.string.masterAlias),
                getString(R.string.manageAccounts),
                getString(R.string.masterSkin)
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.progress_fragment,
                container, false);

        listView = (ListView) layout.findViewById(R.id.listView);
        adapter = new Adapter(getSherlockActivity(), R.layout.master_step_view, steps);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Since && binds tighter than ||, the step just before the current one is always
                // accepted, while the step after it needs isNextReady. For example, at current 1
                // and not ready, tapping 0 switches, while tapping 2 or 3 does nothing.
                if(isNextReady && position == currentPosition + 1 || position == currentPosition - 1) {
                    switchToStep(position);
                }
            }
        });

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setNextReady(boolean nextReady) {
        isNextReady = nextReady;
    }

    /**
     * Needs onCreateView to have run, since the adapter is created there.
     */
    public void setCurrentPosition(int position) {
        currentPosition = position;
        adapter.setCurrentPosition(position);
    }

    private void switchToStep(int position) {
        setCurrentPosition(position);
        listener.positionChange(position);
    }

    private class Adapter extends ArrayAdapter<String> {

        private String[] strings;

        /**
         * The adapter's own copy of the highlighted index, read by getView.
         */
        private int currentPosition = 0;

        public Adapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);

            initInstance(objects);
        }

        private void initInstance(String[] objects) {
            if(objects != null) {
                strings = objects;
            }
        }

        public void setCurrentPosition(int position) {
            currentPosition = position;
            // Invalidating forces every row to be rebound so the highlight moves.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return strings.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if(convertView == null) {
                view = View.inflate(getSherlockActivity(), R.layout.master_step_view, null);
            } else {
                view = convertView;
            }

            // The row background is switched by drawable level, 1 for the current step and 0 for
            // the rest. The cast below requires the row layout's root to be a TextView.
            Drawable drawable = view.getBackground();
            if(currentPosition == position) {
                drawable.setLevel(1);
            } else {
                drawable.setLevel(0);
            }

            TextView textView = (TextView) view;
            textView.setText(strings[position]);

            return view;
        }
    }
}
