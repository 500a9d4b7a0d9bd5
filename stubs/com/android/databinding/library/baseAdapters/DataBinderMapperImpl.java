/*
 * Stand-in for the mapper the data-binding build generates for its base adapters. Plain.
 */
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
