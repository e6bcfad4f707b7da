/*
 * Source-retained annotation type with no elements, discarded at compile time.
 */
package com.drasavia.yunlehui.widget.roundedimageview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Corner {
}
