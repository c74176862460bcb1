/*
 * Creates and upgrades the per-account SQLite database for the app. A helper is built through
 * createInstance, and SQLiteOpenHelper calls onCreate for a new file or onUpgrade when VERSION is
 * above the version stored in the file. onCreate runs raw CREATE TABLE IF NOT EXISTS statements
 * for the message, contact, form and shangquan tables. It then asks six nested classes to create
 * the organization, department, member, apply, team and team-member tables; those classes also
 * hold the public table and column names. onUpgrade drops all of these tables, rebuilds them
 * through onCreate, and resets the shared preferences file while keeping three login values.
 */
package com.daltavex.sns.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

import java.util.Map;

public class DBOpenHelper extends SQLiteOpenHelper {
    
    /**
     * Primary key column name used by the six nested org tables; the raw-SQL tables in onCreate
     * name their key "id" instead, so this constant does not match their columns.
     */
    public static final String ID = "_id"; // id in table
    /**
     * Evaluated once, when the class is first loaded, so each account gets its own file, e.g.
     * account "abc" opens "abc_DaltavexSns.db". If curAccount changes later, this name stays the same
     * unless DBNAME is assigned again before a helper is built.
     */
    public static String DBNAME = QyesApp.curAccount+ "_DaltavexSns.db";

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the next open of an existing
     * file run onUpgrade, which wipes every table. Setting it below a file's stored version makes
     * the default onDowngrade throw when that database is opened.
     */
    private static int VERSION = 280;
    
    private static DBOpenHelper INSTANCE = null;
    /**
     * Kept so onUpgrade can reach the shared preferences file.
     */
    private Context context;
    
    /**
     * Nothing is opened here; SQLiteOpenHelper opens or creates the file named DBNAME on the first
     * getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade run at that
     * moment.
     */
    private DBOpenHelper(Context context) {
        // A null CursorFactory makes queries return the framework's default cursor type.
        super(context, DBNAME, null, VERSION);
        this.context = context;
    }
    
    /**
     * Returns a fresh helper on every call with no caching, so two calls give two helpers over the
     * same file name.
     */
    public static DBOpenHelper createInstance(QYESApplication ctx) {
        return new DBOpenHelper(ctx);
    }
    
    /**
     * Runs when the file does not exist yet, and again at the end of onUpgrade after everything
     * has been dropped. Most columns are text, including counters, flags and times, with string
     * defaults such as '0', '-1', 'false' and 'saved'. Several tables declare a unique column
     * (rootid in news, form_news, mynews and shangtan_types; fieldid in form_define), so a second
     * plain insert with the same value is rejected by a constraint error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	//我的名片
    	db.execSQL("CREATE TABLE IF NOT EXISTS biscard (id integer primary key autoincrement, loginId varchar(100), name varchar(100)," +
    			"pyszm varchar(100),name_ver text default '0',avatar_ver text default '0'," +
    			"qyescode varchar(100))");
    	//好友
    	db.execSQL("CREATE TABLE IF NOT EXISTS friend (id integer primary key autoincrement, tLoginId varchar(100), tQyescode varchar(100), loginId varchar(100), qyescode varchar(100)," +
    			"name varchar(100),deptId varchar(100),type varchar(2),pyszm varchar(2)," +
    			"orgId varchar(100),usedTime varchar(100)  default '0',position varchar(2))");
    	
    	//最近联系人
    	db.execSQL("CREATE TABLE IF NOT EXISTS recent_contact (id integer primary key autoincrement, tLoginId varchar(100), tQyescode varchar(100), loginId varchar(100), qyescode varchar(100)," +
    			"name varchar(100),deptId varchar(100),type varchar(2),pyszm varchar(2)," +
    			"orgId varchar(100),position varchar(2))");
    	
    	//我的平台(消息)
    	db.execSQL("CREATE TABLE IF NOT EXISTS news (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),username varchar(100))");
    	//表单列表的时间轴
    	db.execSQL("CREATE TABLE IF NOT EXISTS form_news (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),typecode varchar(100),type varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),username varchar(100))");
    	//消息体
    	db.execSQL("CREATE TABLE IF NOT EXISTS msg (id integer primary key autoincrement, rootid varchar(100),cpcode varchar(100),fromType varchar(100),createTime varchar(100),username varchar(100),status varchar(100) default 'sent',summary text,location varchar(100),formId varchar(100),content text,messageId text,formdata text,bizType varchar(100) default '业务表单',fid varchar(100) default '-1',info varchar(100) default 'normal',lock varchar(100) default 'false',createUser varchar(100),favorite varchar(100),receiverInfo text,fileids text,sendStatus text,filepathes text,current text,chooseEmpsStr text,title text ,article text,sessionId varchar(100)  default '',companyName varchar(100) ,mobileSummary varchar(100) ,formModifyTime varchar(100) default '0',modifyTimestamp varchar(100) default '0',isLock varchar(10)  default '0',attachment_localpathes text ,keepAttachment text ,attachment4edit text ,alarm text ,praiseListStr text, attachment text)");
    	//回复表
    	db.execSQL("CREATE TABLE IF NOT EXISTS cmt (id integer primary key autoincrement, rootMId varchar(100),cpcode varchar(100), agree varchar(100), timeLong varchar(100), createUser varchar(100),mid varchar(100) default '-1',summary text,location text,fromType text,cmtType varchar(100),username varchar(100),createTime varchar(100),localFilePath text,article text,name_ver text default '0',avatar_ver text default '0',status varchar(100) default 'sent',attachment text)");
    	//我的消息
    	db.execSQL("CREATE TABLE IF NOT EXISTS mynews (id integer primary key autoincrement, unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,summary text,sendStatus text,status varchar(100) default 'saved',cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),username varchar(100))");
    	//业务表单
    	db.execSQL("CREATE TABLE IF NOT EXISTS bisform (id integer primary key autoincrement, name varchar(100), fid varchar(100), type varchar(100), flag varchar(1), updateTime varchar(100), orgId varchar(100) , qyescode varchar(100) , recent text,sourcecode varchar(100), pinyin varchar(100),typecode varchar(100),batchno varchar(20))");
    	//表单定义(form_define)
    	db.execSQL("CREATE TABLE IF NOT EXISTS form_define (id integer primary key autoincrement, fid varchar(100), fieldid varchar(100) unique, type varchar(100), islocation varchar(100), isrequired varchar(100), current_node varchar(100), buttons varchar(100), chooseEmpsStr varchar(100), orgId varchar(100), qyescode varchar(100) , components text)");

    	//同步队列
    	db.execSQL("CREATE TABLE IF NOT EXISTS syncqueue (id integer primary key autoincrement, msgId varchar(100), cmtId varchar(100), type varchar(100), status varchar(100) default 'unhandled')");
    	//下载的明片信息表
    	db.execSQL("create table if not exists bizcard_info(id integer primary key autoincrement,qyescode varchar(50),loginId varchar(50),name varchar(30),gender varchar(4),"+
    			"address varchar(100),mobile_phone varchar(30),tel_phone varchar(30),mail varchar(50),name_ver text default '0',company text ,"+
    			"avatar_ver text default '0',inSameCompany varchar(50),canSeePhone varchar(50) default '0',status varchar(50),website varchar(100))");
    	//名片所在组织机构table
    	db.execSQL("create table if not exists bizcard_info_org(id integer primary key autoincrement,tQyescode varchar(50),tLoginId varchar(50),loginId varchar(50),deptName varchar(30),"+
    			"deptId varchar(30),position varchar(30),isCompanyAdmin varchar(30) default '0',isAdmin varchar(30) default '0')");
    	//常用手机号
    	db.execSQL("create table if not exists contact_temp(id integer primary key autoincrement,mobile_num varchar(40),mobile_name varchar(40),create_time varchar(30))");
    	//闹铃
    	db.execSQL("CREATE TABLE IF NOT EXISTS alarm (id integer primary key autoincrement, content text, time varchar(100), rootid varchar(100),createUserName varchar(100),uuid varchar(100))");
    	//新朋友
    	db.execSQL("CREATE TABLE IF NOT EXISTS newFriends (id integer primary key autoincrement, type varchar(10), name varchar(200), extra varchar(200),fLoginId varchar(200),fQyescode varchar(200),cQyescode varchar(200),status varchar(10), name_ver text default '0',avatar_ver text default '0',time varchar(100))");
    	//姓名头像缓存表(cache)
    	db.execSQL("CREATE TABLE IF NOT EXISTS cache (id integer primary key autoincrement, loginId varchar(100), name varchar(100), name_ver text,avatar_ver text)");
    	//订阅的简报表
    	db.execSQL("CREATE TABLE IF NOT EXISTS latest_columns (id integer primary key autoincrement, name text, spId varchar(100),last_time text default '0', permission varchar(100),type varchar(100), qyescode varchar(100))");
    	//商圈(shangquan)
    	db.execSQL("CREATE TABLE IF NOT EXISTS shangquan (id integer primary key autoincrement, companyId varchar(100), summary text default '',createCompanyCode varchar(100), praiseCount varchar(100) default '0',praised varchar(100) default 'false', content text default '', linked_produt text, linked_text text, avatar_ver varchar(100), modifyTime varchar(100), companyName text default '', msgFiles text default '[]', createUserName varchar(100), msgId varchar(100), createCompanyName varchar(100) default '', fromType varchar(100), companyCode varchar(100), article text default '', createTime varchar(100), location text default '', createUser varchar(100), attachArticle text, newReplyCount varchar(100) default '0', spName varchar(100) default '', name_ver varchar(100))");
    	//便签
    	db.execSQL("CREATE TABLE IF NOT EXISTS memo (id integer primary key autoincrement, loginId varchar(100), memo text)");;
		//我的商谭
    	db.execSQL("CREATE TABLE IF NOT EXISTS shangtan_types (id integer primary key autoincrement, count varchar(100), qyescode varchar(100) default '', name varchar(100), sourcecode varchar(100), typecode varchar(100), formstyle varchar(10), fid varchar(100), isFlow varchar(10), unread varchar(100), rootid varchar(100) unique, external varchar(100) default '1', msgId varchar(100) default '-1', lock varchar(100) default 'false', reply text,info varchar(100) default 'normal',smry text,sendStatus text,status varchar(100) default 'saved',summary text,cpcode varchar(100),updateTime varchar(100),ownerQyescode varchar(100),serverCode varchar(100),createTime varchar(100),createUser varchar(100),lastUser varchar(100),name_ver text default '0',avatar_ver text default '0',createUserName varchar(100),username varchar(100),type varchar(100))");
		//关联企业列表
    	db.execSQL("CREATE TABLE IF NOT EXISTS companyList (id integer primary key autoincrement, name varchar(100), orgType varchar(100), qyescode varchar(100))");
    	//新订阅简报表
		db.execSQL("CREATE TABLE IF NOT EXISTS subscription_columns (id integer primary key autoincrement, name varchar(100), isAdmin varchar(100),sps text, last_time text default '0', qyescode varchar(100))");
	
		//商圈会话表
		db.execSQL("CREATE TABLE IF NOT EXISTS shangquan_session (id integer primary key autoincrement, sessionId varchar(100), serverCode varchar(100),lastUser varchar(100),createTime varchar(100),msgId varchar(100),lastUserName text,lastContent text)");
		//行业表（TMainIndustryService：code、name、level）
		db.execSQL("CREATE TABLE IF NOT EXISTS t_mainindustry (id integer primary key autoincrement, code varchar(100), name varchar(100), level varchar(100))");
		//商圈浏览记录（点开的 shangquan 行）
		db.execSQL("CREATE TABLE IF NOT EXISTS shangquan_history (id integer primary key autoincrement, companyId varchar(100), summary text default '',createCompanyCode varchar(100), praiseCount varchar(100) default '0',praised varchar(100) default 'false', content text default '', linked_produt text, linked_text text, avatar_ver varchar(100), modifyTime varchar(100), companyName text default '', msgFiles text default '[]', createUserName varchar(100), msgId varchar(100), createCompanyName varchar(100) default '', fromType varchar(100), companyCode varchar(100), article text default '', createTime varchar(100), location text default '', createUser varchar(100), attachArticle text, newReplyCount varchar(100) default '0', spName varchar(100) default '', name_ver varchar(100))");

    	
    	// The nested createTable methods use plain CREATE TABLE without IF NOT EXISTS, so these
    	// six calls succeed only where the tables are absent, which holds for a new file and after
    	// onUpgrade has dropped them.
    	TOrganization.createTable(db); // 组织表	
    	TDepartment.createTable(db); // 部门表
    	TOrgMember.createTable(db); // 组织用户表
    	TOrgApply.createTable(db); // 组织申请表
    	// The team tables come last; TTeamMember refers to a team only by its TEAMID value, and no
    	// foreign key is declared between them.
    	TTeam.createTable(db);
    	TTeamMember.createTable(db);
    }
    
    
    /**
     * Ignores oldVersion and newVersion: an upgrade from any earlier version drops the whole
     * schema and every stored row, then rebuilds it empty. The drop list covers each of the
     * twenty-six tables that onCreate makes with raw SQL, so a table added there must also be
     * dropped here, or its old layout survives the IF NOT EXISTS create.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// No table declares a foreign key, so the order of these drops does not matter.
    	db.execSQL("DROP TABLE IF EXISTS friend");
    	db.execSQL("DROP TABLE IF EXISTS news");
    	db.execSQL("DROP TABLE IF EXISTS mynews");
    	db.execSQL("DROP TABLE IF EXISTS msg");
    	db.execSQL("DROP TABLE IF EXISTS cmt");
    	db.execSQL("DROP TABLE IF EXISTS bisform");
    	db.execSQL("DROP TABLE IF EXISTS form_define");
    	db.execSQL("DROP TABLE IF EXISTS syncqueue");
    	db.execSQL("DROP TABLE IF EXISTS alarm");
    	db.execSQL("DROP TABLE IF EXISTS recent_contact");
    	db.execSQL("DROP TABLE IF EXISTS bizcard_info");
    	db.execSQL("DROP TABLE IF EXISTS contact_temp");
    	db.execSQL("DROP TABLE IF EXISTS bizcard_info_org");
    	db.execSQL("DROP TABLE IF EXISTS newFriends");
    	db.execSQL("DROP TABLE IF EXISTS biscard");
    	db.execSQL("DROP TABLE IF EXISTS shangquan");
    	db.execSQL("DROP TABLE IF EXISTS memo");
    	db.execSQL("DROP TABLE IF EXISTS shangtan_types");
    	db.execSQL("DROP TABLE IF EXISTS companyList");
    	db.execSQL("DROP TABLE IF EXISTS form_news");
    	db.execSQL("DROP TABLE IF EXISTS subscription_columns");
    	db.execSQL("DROP TABLE IF EXISTS shangquan_session");
    	db.execSQL("DROP TABLE IF EXISTS cache");
    	db.execSQL("DROP TABLE IF EXISTS latest_columns");
    	db.execSQL("DROP TABLE IF EXISTS t_mainindustry");
    	db.execSQL("DROP TABLE IF EXISTS shangquan_history");
    	
    	// 删除组织相关旧表
    	TOrganization.upgradeTable(db); // 组织表	
    	TDepartment.upgradeTable(db); // 部门表
    	TOrgMember.upgradeTable(db); // 组织用户表
    	TOrgApply.upgradeTable(db); // 组织申请表
    	TTeam.upgradeTable(db);
    	TTeamMember.upgradeTable(db);
        // Must come after every drop above: otherwise the raw tables would keep their old columns
        // through IF NOT EXISTS, and the plain CREATE TABLE of the six org tables would fail.
        onCreate(db);
        // The whole "shangtan_cn" preferences file is reset on upgrade; only the three login
        // values read next are written back.
        SharedPreferences sharedPref = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
        // Read before the clear below, because afterwards they are gone; a missing key yields
        // null.
        String loginname = sharedPref.getString("account", null);
        String password = sharedPref.getString("password", null);
        String userLoginMobileOrMail = sharedPref.getString("userLoginMobileOrMail", null);
        // commit() writes synchronously, so the cleared file is on disk before the saved values
        // are put back.
        sharedPref.edit().clear().commit();
        Log.e("ssssssssssssssssssssssssss", "清除sharedPref");
        // Puts back the three saved values; under the SharedPreferences.Editor contract a null
        // value acts as remove, so a key that was absent before the upgrade stays absent, e.g. no
        // stored password means no "password" key afterwards.
        sharedPref.edit().putString("account", loginname).putString("password", password).putString("userLoginMobileOrMail", userLoginMobileOrMail).commit();
        Log.e("ssssssssssssssssssssssssss", "保存account和password");
        
        // Logs every key still in the file, which right after the reset are only the restored
        // login keys.
        Map<String,Object> map = (Map<String, Object>) sharedPref.getAll();
        for(Map.Entry<String, Object> ent : map.entrySet()){
        	Log.e("ssssssssssssssssssssssssss",ent.getKey());
        }
    }

    /**organization*/
    public static class TOrganization {
    	/**
    	 * Table and column names are public constants, and createTable builds its SQL from them,
    	 * so renaming one also renames the created column; an existing file keeps the old name
    	 * until onUpgrade rebuilds it.
    	 */
    	public static final String TABLE_NAME = "table_organization";
    	public static final String LOGINID    = "loginId";
    	public static final String QYESCODE     = "qyescode";  //qyescode
    	public static final String ORGNAME      = "orgName";
    	public static final String ORGSHORTNAME   = "orgshortName";
    	public static final String BRMURL   = "brmurl";
    	public static final String BRMFILEURL   = "brmfileurl";
    	public static final String COMPANYID  = "companyid";
    	public static final String PINYIN   = "pinyin";
    	public static final String PROVINCE   = "province";
    	public static final String CITY   = "city";
    	public static final String ADDRESS   = "address";
    	public static final String MAININDUSTRY   = "mainindustry";
    	public static final String SUBINDUSTRY   = "subindustry";
    	/**
    	 * Creation and modification times are INTEGER columns here, unlike the text time columns
    	 * of the raw tables.
    	 */
    	public static final String CREATEDATA        = "createdata";
    	public static final String MODIFYDATA        = "modifydata";
    	
    	/**
    	 * ISSUPERMANAGER and ISMANAGER are INTEGER columns, while INVITEAUTHORITY, ALLOWSEEPHONE,
    	 * ALLOWSEEMEMBER, ORGTYPE and IS_EC hold text.
    	 */
    	public static final String INVITEAUTHORITY        = "inviteAuthority";  //邀请权限
    	public static final String ISSUPERMANAGER        = "isSuperManager";   //超级管理员
    	public static final String ALLOWSEEPHONE        = "allowSeePhone";    //允许查看通讯录
    	public static final String ALLOWSEEMEMBER        = "allowSeeMember"; //允许查看成员信息
    	public static final String ORGTYPE 			= "orgType"; //企业类型
    	public static final String IS_EC			= "isEc"; //是否是企信
    	public static final String ISMANAGER	        = "isManager";  //是否是部门领导

    	  
    	/**
    	 * Private but still callable from DBOpenHelper.onCreate, since Java lets an enclosing
    	 * class use the private members of its nested classes. QYESCODE and COMPANYID are NOT
    	 * NULL, so an insert without either is rejected; IS_EC falls back to '0' when not given.
    	 */
    	private static void createTable(SQLiteDatabase db){
     		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
     				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
     				QYESCODE + " TEXT NOT NULL," + 
     				ORGNAME + " TEXT" + "," + 
     				ORGSHORTNAME + " TEXT" + "," + 
     				BRMURL + " TEXT" + "," + 
     				BRMFILEURL + " TEXT" + "," + 
     				COMPANYID + " TEXT NOT NULL" + "," + 
     				PINYIN + " TEXT" + "," + 
     				PROVINCE + " TEXT" + "," + 
     				CITY + " TEXT" + "," + 
     				ADDRESS + " TEXT" + "," + 
     				MAININDUSTRY + " TEXT" + "," + 
     				SUBINDUSTRY + " TEXT" + "," + 
     				CREATEDATA + " INTEGER" + "," + 
     				MODIFYDATA + " INTEGER" + "," + 
     				LOGINID + " TEXT" + "," + 
     				INVITEAUTHORITY + " TEXT" + "," + 
     				ISSUPERMANAGER + " INTEGER" + "," + 
     				ALLOWSEEPHONE + " varchar(5)" + "," + 
     				ALLOWSEEMEMBER + " varchar(5)" + "," + 
     				ORGTYPE + " varchar(5)" + "," +
     				IS_EC + " varchar(5) default '0',"+
     				ISMANAGER + " INTEGER" + 
     				")"; 
     		db.execSQL(sqlCreateTable);
     	}
     	
     	/**
     	 * DROP TABLE IF EXISTS does nothing on a file that never had this table, so an upgrade
     	 * from a version without it does not fail.
     	 */
     	private static void upgradeTable(SQLiteDatabase db){
     		db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
     	}
     }
    /**department*/
    public static class TDepartment {
    	public static final String TABLE_NAME = "table_department";
    	public static final String DEPARTMENTID = "departmentid";   //全局ID
    	public static final String PARENTORGID  = "parentorgid";  //所属组织ID
    	public static final String QYESCODE     = "qyescode";  //qyescode
    	public static final String DEPARTMENTNAME = "departmentname"; //部门名称
    	public static final String NUMBER     = "number";   //部门人数
    	public static final String PINYIN 	    = "pinyin"; //姓名首字母

    	
    	/**
    	 * DEPARTMENTID and QYESCODE are NOT NULL; NUMBER is stored as INTEGER, while the other
    	 * columns are text.
    	 */
    	private static void createTable(SQLiteDatabase db){
    		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
    				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
    				DEPARTMENTID + " TEXT NOT NULL," + 
    				PARENTORGID + " TEXT" + "," + 
    				QYESCODE + " TEXT NOT NULL" + "," + 
    				DEPARTMENTNAME + " TEXT" + "," + 
    				NUMBER + " INTEGER" + "," + 
    				PINYIN + " TEXT" + 
    				")"; 
    		db.execSQL(sqlCreateTable); 
    	}
    	
    	private static void upgradeTable(SQLiteDatabase db){
    		db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
    	}
    }
    /**orgmember*/
    public static class TOrgMember {
    	public static final String TABLE_NAME = "table_orgmember";
    	public static final String TLOGINID = "tloginid";  //组织所需要用户自己的LOGIN ID
    	public static final String TQYESCODE = "tqyescode"; //TQYESCODE
    	public static final String LOGINID = "loginid"; //用户的LOGIN ID
    	public static final String QYESCODE = "qyescode";  //用户的QYESCODE
    	public static final String DEPARTMENTID = "departmentid";
    	public static final String MEMBERNAME = "membername"; 
    	public static final String DEPARTMENT = "department";
    	public static final String POSITION = "position";
    	public static final String STATUS = "status"; //用户状态
    	public static final String PINYIN       = "pinyin"; //用户的姓名首字母
    	public static final String NAME_VER       = "name_ver"; //用户的姓名缓存号
    	public static final String AVATAR_VER       = "avatar_ver"; //用户的头像缓存号
    	public static final String RANK       = "rank"; //用户在企业的等级

    	/**
    	 * The four id columns (TLOGINID, TQYESCODE, LOGINID, QYESCODE) are NOT NULL. NAME_VER and
    	 * AVATAR_VER default to '0', like the name_ver and avatar_ver columns of the raw tables;
    	 * STATUS and RANK are INTEGER.
    	 */
    	private static void createTable(SQLiteDatabase db) {
    		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
    				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +  
    				TLOGINID + " TEXT NOT NULL" + "," + 
    				TQYESCODE + " TEXT NOT NULL" + "," + 
    				LOGINID + " TEXT NOT NULL" + "," +
    				QYESCODE + " TEXT NOT NULL" + "," +
    				DEPARTMENTID + " TEXT" + "," + 
    				MEMBERNAME + " TEXT" + "," + 
    				DEPARTMENT + " TEXT" +  "," +
    				POSITION + " TEXT" + "," +
    				STATUS + " INTEGER" + "," +
    				PINYIN + " TEXT" + "," +
    				NAME_VER + " TEXT default '0'" + "," +
    				AVATAR_VER + " TEXT default '0'" + "," +
    				RANK + " INTEGER" + 
    				")"; 
    		db.execSQL(sqlCreateTable); 
    	}
    	
    	private static void upgradeTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
    	}
    }
    
    
    /**orgapply*/
    public static class TOrgApply {
    	public static final String TABLE_NAME = "orgapply";
    	public static final String QYESCODE     = "qyescode";  //qyescode
    	public static final String ORGINFO       = "orginfo"; //组织信息

    	/**
    	 * QYESCODE is declared INTEGER here, while the other tables keep qyescode as TEXT; under
    	 * SQLite type affinity a numeric-looking string is stored as an integer, so "00123" is
    	 * read back as 123.
    	 */
    	private static void createTable(SQLiteDatabase db) {
    		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
    				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +  
    				QYESCODE + " INTEGER NOT NULL" + "," + 
    				ORGINFO + " TEXT" + 
    				")"; 
    		db.execSQL(sqlCreateTable); 
    	}
    	
    	private static void upgradeTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
    	}
    }
    /***
     * 团队
     *
     */
    public static class TTeam{
    	public static final String TABLE_NAME = "table_team";
    	public static final String TEAMID = "teamid";  //teamid
    	public static final String TQYESCODE = "tqyescode"; //TQYESCODE
    	public static final String TEAMNAME = "teamname"; //团队名
    	public static final String NUMBER = "number"; //团队人数
    	
    	/**
    	 * TEAMID, TQYESCODE and TEAMNAME are NOT NULL, so a team row always has a name; NUMBER is
    	 * an INTEGER count.
    	 */
    	private static void createTable(SQLiteDatabase db) {
    		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
    				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +  
    				TEAMID + " TEXT NOT NULL" + "," + 
    				TQYESCODE + " TEXT NOT NULL" + "," + 
    				TEAMNAME + " TEXT NOT NULL" + "," +
    				NUMBER + " INTEGER" +
    				")"; 
    		db.execSQL(sqlCreateTable); 
    	}
    	
    	private static void upgradeTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
    	}
    }
    
    
    public static class TTeamMember{
    	public static final String TABLE_NAME = "table_teammember";
    	public static final String TLOGINID = "tloginid";  //自己的loginid
    	public static final String TEAMID = "teamid"; //团队ID
    	public static final String TQYESCODE = "tqyescode"; //自己的qyescode
    
    	/**
    	 * Holds no team name or size; those stay in TTeam's row with the same TEAMID value, and
    	 * all three columns here are NOT NULL.
    	 */
    	private static void createTable(SQLiteDatabase db) {
    		String sqlCreateTable = "CREATE TABLE " + TABLE_NAME + "(" + 
    				ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +  
    				TLOGINID + " TEXT NOT NULL" + "," + 
    				TEAMID + " TEXT NOT NULL" + "," + 
    				TQYESCODE + " TEXT NOT NULL" +
    				")"; 
    		db.execSQL(sqlCreateTable); 
    	}
    	
    	private static void upgradeTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE  IF EXISTS  " + TABLE_NAME);
    	}
    }
    
   
}
