/*
 * Keeps each login's name and avatar versions in a static in-memory table. The table is loaded
 * once from a CacheService store named after the "currentEnv" preference. getNameCache returns a
 * user's display name: it saves users it has not seen and replaces entries whose incoming versions
 * are newer, writing both to the store. A newer avatar version also evicts that user's head icons
 * from FinalBitmap. clearCache drops the table so the next call reloads it from the store.
 */
package com.daltavex.sns.util;

import android.content.Context;

import com.daltavex.sns.db.CacheService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class CacheUtil {
	/**
	 * Keyed by loginId, each map holds loginId, name, name_ver and avatar_ver as strings; the
	 * table stays null until it is first loaded.
	 */
	private static Hashtable<String, Map<String, String>> cache=null;
	public static void clearCache(){
		if(cache!=null){
			cache.clear();
			cache=null;
		}
	}
	
	/**
	 * Evicts both the small and the large head icon URL from the general, disk and memory caches,
	 * so a changed avatar is fetched again.
	 */
	private static void clearHeadCache(Context ctx,String cpcode,String loginId){
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId);
		String head_url_large = ApplicationFileServiceInvoker.getUserHeadIcon(cpcode, loginId);
		FinalBitmap fb = FinalBitmap.create(ctx);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}
	
	public static String getNameCache(String loginId,String name_ver,
			String name,String avatar_ver,String cpcode,Context ctx){
		Map<String,String> map=new HashMap<String,String>();
		map.put("loginId", loginId);
		map.put("name_ver", name_ver);
		map.put("name", name);
		map.put("avatar_ver", avatar_ver);
		return getNameCache(map,ctx,cpcode);
	}

	/**
	 * Bumps the cached name version by one and sets the new name in memory only, leaving the store
	 * row unchanged; unknown loginIds are ignored, and a non-numeric cached name_ver throws
	 * NumberFormatException.
	 */
	public static void updateCacheOfName(String loginId,String name,Context ctx){
		if(cache==null){
			String currentEnv = ctx.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("currentEnv", null);
			CacheService cacheService=new CacheService(ctx,currentEnv+"_cache");
			cache=cacheService.getAllCache();
		}
		if(cache.containsKey(loginId)){
			Map<String,String> cacheMap=cache.get(loginId);
			int cache_name_ver=Integer.parseInt(cacheMap.get("name_ver"));
			cacheMap.put("name_ver",String.valueOf(cache_name_ver+1));
			cacheMap.put("name", name);
		}
	}
	
	public static String getNameCache(Map<String,String> map,
			Context ctx,String cpcode) {
		String ret;
		try{
			// Versions must be numeric strings; a missing or malformed one throws
			// NumberFormatException, which makes the method return null.
			int name_ver=Integer.parseInt(map.get("name_ver"));
			String name= map.get("name") ;
			int avatar_ver=Integer.parseInt(map.get("avatar_ver"));
			String loginId= map.get("loginId");
			
			String currentEnv = ctx.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("currentEnv", null);
			CacheService cacheService=new CacheService(ctx,currentEnv+"_cache");
			if(cache==null){
				cache=cacheService.getAllCache();
			}
			if(cache.containsKey(loginId)){
				Map<String,String> cacheMap=cache.get(loginId);
				int name_ver_cache=Integer.parseInt(cacheMap.get("name_ver"));
				int avatar_ver_cache=Integer.parseInt(cacheMap.get("avatar_ver"));
				ret=cacheMap.get("name");
				// A newer name or avatar version replaces the cached entry and row with the
				// incoming map, keeping the cached name when the incoming name version is not newer.
				if(name_ver>name_ver_cache||avatar_ver>avatar_ver_cache){//版本有更新
					// Example: cached name_ver 3 and avatar_ver 1, incoming 2 and 2, stores
					// avatar_ver 2 but keeps name_ver 3 and the cached name; the copy leaves the
					// caller's map unedited.
					if(name_ver<=name_ver_cache){
						map=new HashMap<String,String>(map);
						map.put("name_ver", cacheMap.get("name_ver"));
						map.put("name", ret);
					}
					cache.put(loginId, map);
					cacheService.updateCache(map, loginId);
					
					if(name_ver>name_ver_cache){//name跟新了
						ret=name;
					}
					
					if(avatar_ver>avatar_ver_cache){//头像更新了
						//clear http cache
						clearHeadCache(ctx,cpcode,loginId);
					}
				}
			}else{
				// An unseen user is stored exactly as given and the incoming name is returned.
				cache.put(loginId, map);
				cacheService.saveCache(map);
				ret=name;
			}
		}catch(NumberFormatException e){
			ret=null;
			e.printStackTrace();
		}
		return ret;
	}
}
