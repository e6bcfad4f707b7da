/*
 * Hosts one health data fragment chosen by how the screen was opened. Opened with no person extra,
 * it shows the user's own data. Opened with a family member, it shows that member's data. The
 * fragment is added only on first creation.
 */
package com.drasavia.yunlehui.health.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.fragment.FragmentHealthData;

/**
 * 健康数据：我的（计步、心率）或家庭成员的（血压、血糖）
 */
public class ActivityHealthData extends BaseActivity {

    /**
     * Extra key holding the serialized family member, absent for the user's own data.
     */
    private static final String INTENT_ITEM = "intent_item";

    /**
     * No extra is put, so onCreate sees null and shows the user's own data.
     */
    public static void redirectToActivityMine(Context context) {
        Intent intent = new Intent(context, ActivityHealthData.class);
        context.startActivity(intent);
    }

    public static void redirectToActivityPerson(Context context, ItemHealthPerson item) {
        Intent intent = new Intent(context, ActivityHealthData.class);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_data);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            ItemHealthPerson item = (ItemHealthPerson) getIntent().getSerializableExtra(INTENT_ITEM);
            getSupportFragmentManager().beginTransaction().add(R.id.lay_health_data_content,
                    item == null ? FragmentHealthData.getFragmentMine() : FragmentHealthData.getFragmentPerson(item)).commit();
        }
    }
}
