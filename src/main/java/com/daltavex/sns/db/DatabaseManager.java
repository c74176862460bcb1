/*
 * Gives the app one shared entry point to six organization-data accessors, all built over a single
 * SQLiteDatabase taken from DBHolder. init() must run first to build the singleton. queryInterface
 * then hands back the accessor for an IDType, provided it is an instance of the requested class,
 * and returns null otherwise.
 */
package com.daltavex.sns.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库操作的门户
 */
public class DatabaseManager implements IDatabaseManager {

	private SQLiteDatabase db;

    private IDBMOrganization dbmOrganization;
    private IDBMDepartment dbmDepartment;
    private IDBMOrgMember dbmOrgMember;
    private IDBMOrgApply dbmOrgApply;
    private IDBMTeam dbmTeam;
    private IDBMTeamMember dbmTeamMember;
	
	private static DatabaseManager manager;
	
	private DatabaseManager(){
		// Taken once; all six accessors share this same handle.
		db = DBHolder.getDatabase();
		initSubInterface(db);
	}
	
	/**
	 * <p/>
	 * 初始化各子接口
	 * @param db
	 */
    private void initSubInterface(SQLiteDatabase db) {
        dbmOrganization = new DBMOrganization(db);
    	dbmDepartment = new DBMDepartment(db);
    	dbmOrgMember = new DBMOrgMember(db);
    	dbmOrgApply = new DBMOrgApply(db);
    	dbmTeam = new DBMTeam(db);
    	dbmTeamMember = new DBMTeamMember(db);
	}

	/**
	 * 在程序启动的时候 初始化该门户
	 */
	public static void init() {
		// Later calls return without rebuilding, so the accessors keep the handle from the first
		// call.
		if(manager == null)
			manager = new DatabaseManager();
	}
	

    public static <T > T queryInterface(Class<T> clazz, IDType interfaceId) {
		// Calling before init() throws instead of returning null.
		if(manager == null)
			throw new RuntimeException("manager 没有初始化");
		return manager.getInterface(clazz, interfaceId);
	}
	
    @SuppressWarnings("unchecked")
	private <T> T getInterface(Class<T> clazz, IDType interfaceId){
		Object object = null;
		if (null != clazz) {
			switch (interfaceId) {
			case ID_ORGANIZATION_DBM:
                if (clazz.isInstance(dbmOrganization)) {
                    object = dbmOrganization;
                }
                break;
            case ID_DEPARTMENT_DBM:
                if (clazz.isInstance(dbmDepartment)) {
                    object = dbmDepartment;
                }
                break;
            case ID_ORGMEMBER_DBM:
                if (clazz.isInstance(dbmOrgMember)) {
                    object = dbmOrgMember;
                }
                break;
            case ID_ORGAPPLY_DBM:
                if (clazz.isInstance(dbmOrgApply)) {
                    object = dbmOrgApply;
                }
                break;
                case ID_TEAM_DBM:
                    if (clazz.isInstance(dbmTeam)) {
                        object = dbmTeam;
                    }
                    break;
                case ID_TEAMMEMBER_DBM:
                    if (clazz.isInstance(dbmTeamMember)) {
                        object = dbmTeamMember;
                    }
                    break;
            default:
                break;
			}
		}
		return (T) object;
	}
}
