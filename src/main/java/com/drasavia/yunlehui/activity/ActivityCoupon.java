/*
 * Declares a class with no members, so it carries no behavior.
 */
package com.drasavia.yunlehui.activity;

public class ActivityCoupon {
}
