/*
 * Empty class with no fields or methods; it only declares the type.
 */
package com.ralrovan.common.dto.view;

public class GroupChatMessageView
{
}
