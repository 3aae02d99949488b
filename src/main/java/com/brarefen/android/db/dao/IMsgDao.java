/*
 * Declares storage operations for chat messages and users: saving, updating and finding single
 * records, paging one-to-one or group history, and clearing messages.
 */
package com.brarefen.android.db.dao;

import com.brarefen.android.db.domain.Msg;
import com.brarefen.android.db.domain.User;

import java.util.List;

public interface IMsgDao {

	public void saveMsg(Msg msg);
	
	public void updateMsg(Msg msg);
	
	public Msg getMsgByUuid(String uuid);
	
	public Msg getMsgByServerId(Integer serverId);
	
	public User getUser(Long userId);
	
	public void saveUser(User user);
	
	public void updateUser(User user);
	
	public void saveOrUpdate(User user);
	
	public List<Msg> listUserMsgHistory(Long localUserId, Long userId,Integer pageNum,Integer pageSize);
	
	public List<Msg> listGroupMsgHistory(Long groupId,Integer pageNum,Integer pageSize);
	
	public void cleanAll();
}
