/*
 * Empty activity-detail view; another view class shares this simple name, so imports decide which
 * applies.
 */
package com.ralrovan.api.group.dto.view;

public class ActivityDetailView {
}
