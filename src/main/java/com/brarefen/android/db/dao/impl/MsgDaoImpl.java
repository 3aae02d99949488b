/*
 * Stores and queries chat messages and cached users through the static save, find and query
 * helpers on the record classes. Lookups return the first matching row or null. History queries
 * page through messages newest first. saveOrUpdate merges incoming user details into a stored row,
 * going through getUser, saveUser and updateUser.
 */
package com.brarefen.android.db.dao.impl;

import android.util.Log;

import com.brarefen.android.db.dao.IMsgDao;
import com.brarefen.android.db.domain.Msg;
import com.brarefen.android.db.domain.User;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.PagerUtil;

import java.util.List;

public class MsgDaoImpl implements IMsgDao{

	private static final String TAG = "MsgDaoImpl";
	
	@Override
	public void saveMsg(Msg msg) {
		Msg.save(msg);
	}
	
	@Override
	public void updateMsg(Msg msg) {
		// A null message or one with no id is silently ignored. An id with no stored row only logs
		// an error and saves nothing.
		if(msg != null && msg.getId() != null){
			Msg existsMsg = Msg.findById(Msg.class, msg.getId());
			if(existsMsg != null){
				Msg.save(msg);
			}else{
				Log.e(TAG, "更新失败,指定的ID不存在");
			}
		}
	}

	@Override
	public Msg getMsgByUuid(String uuid) {
		List<Msg> msgList = Msg.find(Msg.class, "uuid=?", uuid);
		// If several rows share the uuid, only the first is returned. No match gives null.
		return (msgList != null && msgList.size() > 0) ? msgList.get(0) : null;
	}

	@Override
	public List<Msg> listUserMsgHistory(Long localUserId, Long userId,
			Integer page, Integer pageSize) {
		// msg_type 1: one-to-one messages
		List<Msg> msgList = Msg.findWithQuery(Msg.class, 
				"Select * from Msg where msg_type = ? and ((from_id=? and to_id=?) or (from_id=? and to_id=?)) order by send_time DESC limit ?,?",
				String.valueOf(Constants.MSG_SESSION_TYPE_P2P),String.valueOf(localUserId),String.valueOf(userId),String.valueOf(userId),String.valueOf(localUserId),String.valueOf(PagerUtil.getStart(page, pageSize)),String.valueOf(pageSize));
		
		return msgList;
	}

	@Override
	public List<Msg> listGroupMsgHistory(Long groupId, Integer page,
			Integer pageSize) {
		// msg_type 2: group messages
		List<Msg> msgList = Msg.findWithQuery(Msg.class, 
				"Select * from Msg where msg_type = ? and (to_id=? or from_id=?) order by send_time DESC limit ?,?",
				String.valueOf(Constants.MSG_SESSION_TYPE_GROUP),String.valueOf(groupId),String.valueOf(groupId),String.valueOf(PagerUtil.getStart(page, pageSize)),String.valueOf(pageSize));
		return msgList;
	}

	@Override
	public void cleanAll() {
		// Removes every message row but leaves user rows in place.
		Msg.deleteAll(Msg.class);
	}

	@Override
	public User getUser(Long userId) {
		// The query is built through the Msg class but maps rows to User.
		List<User> list = Msg.findWithQuery(User.class, 
				"Select * from User where user_id = ?",
				String.valueOf(userId));
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}

	@Override
	public void saveUser(User user) {
		User.save(user);
	}

	@Override
	public void updateUser(User user) {
		if(user != null && user.getId() != null){
			User existsUser = User.findById(User.class, user.getId());
			if(existsUser != null){
				User.save(user);
			}else{
				Log.e(TAG, "更新失败,指定的ID不存在");
			}
		}
	}

	@Override
	public void saveOrUpdate(User user) {
		// Users without a user id are neither saved nor updated.
		if(user.getUserId() != null && !user.getUserId().equals("")){
			User storedUser = getUser(user.getUserId());
			if(storedUser == null){
				saveUser(user);
			}else{
				boolean needUpdate = false;
				
				// Only a non-empty incoming value that differs from the stored one overwrites it,
				// so an empty incoming name never clears a stored one. For example, stored A and
				// incoming B gives B, while incoming empty keeps A.
				if(user.getUserName() != null && !user.getUserName().equals("") && (storedUser.getUserName() == null || !storedUser.getUserName().equals(user.getUserName()))){
					needUpdate = true;
					storedUser.setUserName(user.getUserName());
				}
				if(user.getUserHeadUrl() != null && !user.getUserHeadUrl().equals("") && (storedUser.getUserHeadUrl() == null || !storedUser.getUserHeadUrl().equals(user.getUserHeadUrl()))){
					needUpdate = true;
					storedUser.setUserHeadUrl(user.getUserHeadUrl());
				}
				
				// The merged stored row, which keeps its own id, is saved only when a field
				// changed. This avoids a write when nothing differs.
				if(needUpdate){
					updateUser(storedUser);
				}
			}
		}
		
	}

	@Override
	public Msg getMsgByServerId(Integer serverId) {
		List<Msg> msgList = Msg.findWithQuery(Msg.class, 
				"Select * from Msg where server_id = ? ",
				String.valueOf(serverId));
		
		// The first row with this server id is returned, or null if none match.
		return (msgList != null && msgList.size() > 0) ? msgList.get(0) : null;
	}
	
}
