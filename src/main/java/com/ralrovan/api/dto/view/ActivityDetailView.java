/*
 * Activity-detail view type that declares no fields or methods.
 */
package com.ralrovan.api.dto.view;

public class ActivityDetailView {
}
