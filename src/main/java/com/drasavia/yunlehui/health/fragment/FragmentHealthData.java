/*
 * Shows the health-data menu either for the current user or for one family member, and routes taps
 * on its rows to the matching detail screens. The factory methods store a Type in the fragment
 * arguments, and for Person also an ItemHealthPerson. onCreateView inflates the layout and runs
 * initVariable, initView, initListener and bindData in that order. Each of these steps relies on
 * fields set by the one before it. bindData shows the mine or person section according to the
 * type, and onClick dispatches on the identity of the tapped view.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodPressure;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodSugar;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataHeartRate;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataSteps;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;

public class FragmentHealthData extends Fragment implements View.OnClickListener {
    private static final String ARGS_TYPE = "args_type";
    private static final String ARGS_ITEM = "args_item";
    /**
     * Stored as a Serializable argument by the factory methods, so it is restored along with the
     * arguments when the fragment is re-created.
     */
    enum Type {
        // 我、家庭成员
        Mine, Person
    }

    private Activity mActivity;
    private View mView;
    private Type mType;
    /**
     * Only read from the arguments for Type.Person; it stays null in Mine mode.
     */
    private ItemHealthPerson mItem;
    private View layBack;
    private View layMine, laySteps, laySleep, layHeartRate, layPerson, layBloodPressure, layBloodSugar;

    /**
     * Stores no member item, so mItem remains null for a fragment made here.
     */
    public static FragmentHealthData getFragmentMine() {
        FragmentHealthData fragment = new FragmentHealthData();
        Bundle argument = new Bundle();
        argument.putSerializable(ARGS_TYPE, Type.Mine);
        fragment.setArguments(argument);
        return fragment;
    }

    /**
     * 获取 当前家庭成员 health data fragment
     *
     * @param item 成员
     * @return fragment
     */
    public static FragmentHealthData getFragmentPerson(ItemHealthPerson item) {
        FragmentHealthData fragment = new FragmentHealthData();
        Bundle argument = new Bundle();
        argument.putSerializable(ARGS_TYPE, Type.Person);
        argument.putSerializable(ARGS_ITEM, item);
        fragment.setArguments(argument);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, hence the suppressed lint warning; the container's layout
        // params are not applied to the root view.
        mView = inflater.inflate(R.layout.fragment_health_home_data, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();
        // A fragment built without one of the factory methods has no arguments, and getArguments()
        // returns null here.
        mType = (Type) getArguments().getSerializable(ARGS_TYPE);
        if (mType == Type.Person) {
            mItem = (ItemHealthPerson) getArguments().getSerializable(ARGS_ITEM);
        }
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        layMine = mView.findViewById(R.id.lay_health_data_mine);
        laySteps = mView.findViewById(R.id.lay_health_data_steps);
        laySleep = mView.findViewById(R.id.lay_health_data_sleep);
        layHeartRate = mView.findViewById(R.id.lay_health_data_heart_rate);
        layPerson = mView.findViewById(R.id.lay_health_data_person);
        layBloodPressure = mView.findViewById(R.id.lay_health_data_blood_pressure);
        layBloodSugar = mView.findViewById(R.id.lay_health_data_blood_sugar);
    }

    /**
     * Only the back, steps, sleep, heart-rate, blood-pressure and blood-sugar rows get this
     * listener; layMine and layPerson only have their visibility toggled.
     */
    private void initListener() {
        layBack.setOnClickListener(this);
        laySteps.setOnClickListener(this);
        laySleep.setOnClickListener(this);
        layHeartRate.setOnClickListener(this);
        layBloodPressure.setOnClickListener(this);
        layBloodSugar.setOnClickListener(this);
    }

    private void bindData() {
        // Exactly one of the two sections is visible: Mine shows layMine, and any other type shows
        // layPerson.
        if (mType == Type.Mine) {
            layMine.setVisibility(View.VISIBLE);
            layPerson.setVisibility(View.GONE);
        } else {
            layMine.setVisibility(View.GONE);
            layPerson.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference against the fields found in initView, so this works only
        // after initView has run.
        if (v == layBack) {
            mActivity.finish();
        } else if (v == laySteps) {
            ActivityHealthDataSteps.redirectToActivity(mActivity);
        } else if (v == layHeartRate) {
            ActivityHealthDataHeartRate.redirectToActivity(mActivity);
        } else if (v == layBloodPressure) {
            // The blood screens receive mItem, which is null when the fragment was made with
            // getFragmentMine; steps and heart rate are opened without a member.
            ActivityHealthDataBloodPressure.redirectToActivity(mActivity, mItem);
        } else if (v == layBloodSugar) {
            ActivityHealthDataBloodSugar.redirectToActivity(mActivity, mItem);
        }
    }
}
