/*
 * Holds a workout and a layout and binds the workout into the layout only once the view exists,
 * data has arrived and the fragment has an activity. setData and onCreateView each call
 * bindIfReady, so whichever comes last does the bind. The inflated view stays GONE until bindView
 * has run, and inflating a new view clears the bound flag so the held data is bound into it.
 */
package com.eltato.pacecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class BaseLayoutFragment extends Fragment {

    private View view;
    private Workout data;
    private boolean bound;
    private int layoutId;

    protected BaseLayoutFragment(int layoutId) {
        super();
        view = null;
        this.data = null;
        bound = false;
        this.layoutId = layoutId;
    }

    private void bindIfReady() {
        if (!bound && data != null && view != null && getActivity() != null) {
            // Try update if fragment is not bound
            bound = true;
            bindView(view, data);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once bound, a later call only stores the new data; it is not bound until onCreateView
     * inflates a fresh view.
     */
    public final void setData(Workout data) {
        this.data = data;
        bindIfReady();
    }

    /**
     * Hook for subclasses to fill the view; the default does nothing, so the layout simply becomes
     * visible.
     */
    protected void bindView(View view, Workout data) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(layoutId, container, false);
        view.setVisibility(View.GONE);
        bound = false;
        bindIfReady();
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
}
