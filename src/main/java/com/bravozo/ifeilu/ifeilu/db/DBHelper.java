/*
 * Defines the app's local SQLite database: one shared helper, a CREATE TABLE string for each table
 * paired with a nested class holding that table's name and column names, and the create and
 * upgrade steps. SQLiteOpenHelper opens the file named by dbName and compares the version stored
 * in it with DATABASE_VERSION. It calls onCreate for a file with no schema and onUpgrade for an
 * older one. onCreate runs all sixteen CREATE strings. onUpgrade picks one branch by stored
 * version, then drops and recreates the tables that branch names, so their rows are lost. The
 * nested constants repeat the column names of the CREATE strings, so renaming a column means
 * changing both.
 */
package com.bravozo.ifeilu.ifeilu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The constructor is private, so getInstance is the only way to get a helper, and every caller
 * shares one instance and the database object SQLiteOpenHelper caches once the file is opened.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * File name in the app's database directory, also used by deleteDatabase; changing it makes
	 * the helper open a new, empty file and run onCreate rather than onUpgrade.
	 */
	private static final String dbName = "prodtAddresslist.sqlite";
	/**
	 * Version stored in the file. When a file holds a lower number, opening it calls onUpgrade
	 * with the old and new values. Each stored value from 1 to 15 matches one branch there. If
	 * this is raised to 17, a stored 16 matches no branch, so nothing would change until a branch
	 * for it is added.
	 */
	private static final int DATABASE_VERSION = 16;
	/**
	 * volatile so a thread that reads a non-null value in the unlocked check also sees a fully
	 * constructed helper.
	 */
	private static volatile DBHelper instance;

	private DBHelper(Context context) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the helper exists, and the inner
	 * check stops two threads that both saw null from each building one. The first call's context
	 * is the one the helper keeps; contexts passed later are ignored. Building the helper does not
	 * open the file; that happens on the first readable or writable database request.
	 */
	public static DBHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null) {
					instance = new DBHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Removes the file with this helper's name through the given context and returns
	 * Context.deleteDatabase's result, true only when a file was actually deleted.
	 */
	public boolean deleteDatabase(Context context) {
		return context.deleteDatabase(dbName);
	}

	/**
	 * Each CREATE string is a package-private instance field run by onCreate and the upgrade
	 * steps. Columns declared varchar get SQLite TEXT affinity, so comparisons and ORDER BY on
	 * them are by string: "10" sorts before "9". Every _id is an autoincrement key, so SQLite
	 * never reuses a row id, even after deletes.
	 */
	String CREATE_LOCALPHONE_SQL = "create table t_localphone(_id integer primary key autoincrement,"
			+ "phone_contactid varchar,"
			+ "phone_name varchar,"
			+ "phone_pinyin varchar,"
			+ "phone_pinyinNum varchar,"
			+ "phone_pinyinhead varchar," + "phone_pinyinheadNum varchar,"
			+ "phone_num varchar)";
	/**
	 * Column names of t_localphone. The schema puts no uniqueness constraint on phone_contactid,
	 * so the same contact can be stored more than once.
	 */
	public static final class TABLE_LOCALPHONE {
		public static final String TABLE_NAME = "t_localphone";
		public static final String LOCALPHONE_CONTACT_ID = "phone_contactid";
		public static final String LOCALPHONE_NUM = "phone_num";
		public static final String LOCALPHONE_NAME = "phone_name";
		public static final String LOCALPHONE_PINYIN = "phone_pinyin";
		public static final String LOCALPHONE_PINYINNUM = "phone_pinyinNum";
		public static final String LOCALPHONE_PINYINHEAD = "phone_pinyinhead";
		public static final String LOCALPHONE_PINYINHEADNUM = "phone_pinyinheadNum";
	}

	String CREATE_TUSER_SQL = "create table t_user("
			+ "_id integer primary key autoincrement,"
			+ "uPhone varchar," + "uPassword varchar,"
			+ "uLastLoginTime varchar," + "uState varchar," + "sId varchar)";
	/**
	 * Column names of t_user; nothing in the schema makes uPhone unique.
	 */
	public static final class TABLE_TUSER {
		public static final String TABLE_NAME = "t_user";
		public static final String FIELD_UPHONE = "uPhone";
		public static final String FIELD_UPASSWORD = "uPassword";
		public static final String FIELD_ULASTLOGINTIME = "uLastLoginTime";
		public static final String FIELD_USTATE = "uState";
		public static final String FIELD_SID = "sId";
	}

	/**
	 * All company columns are text, including cUpdateTime, imageUpdateTime and sum, so ordering or
	 * arithmetic on them in SQL works on strings unless the query casts them.
	 */
	String CREATE_TCOMPANY_SQL = "create table t_company("
			+ "_id integer primary key autoincrement,"
			+ "cId varchar," + "uPhone varchar," + "cName varchar,"
			+ "cPhone varchar," + "cLogoPath varchar," + "cHasNew varchar,"
			+ "imageUpdateTime varchar," + "accountManagerName varchar,"
			+ "accountManagerPhone varchar," + "cKey varchar," + "cState varchar,"
			+ "sum varchar," + "cardId varchar," + "cUpdateTime varchar)";
	public static final class TABLE_TCOMPANY {
		public static final String TABLE_NAME = "t_company";
		public static final String FIELD_CID = "cId";
		public static final String FIELD_UPHONE = "uPhone";
		public static final String FIELD_CNAME = "cName";
		public static final String FIELD_CPHONE = "cPhone";
		public static final String FIELD_CLOGOPATH = "cLogoPath";
		public static final String FIELD_CHASNEW = "cHasNew";
		public static final String FIELD_IMAGEUPDATETIME = "imageUpdateTime";
		public static final String FIELD_AMNAME = "accountManagerName";
		public static final String FIELD_AMPHONE = "accountManagerPhone";
		public static final String FIELD_KEY = "cKey";
		public static final String FIELD_CSTATE = "cState";
		public static final String FIELD_SUM = "sum";
		public static final String FIELD_CARDID = "cardId";
		public static final String FIELD_CUPDATETIME = "cUpdateTime";
	}

	  /**
	   * Unlike the text columns, lv, rv and orderNum are declared int and get INTEGER affinity, so
	   * ordering on them is numeric. The text id column is separate from the _id row key.
	   */
	  String CREATE_TCARD_SQL = "create table t_card("
	  + "_id integer primary key autoincrement,"
	  + "id varchar," + "cId varchar," + "uPhone varchar,"
	  + "parentId varchar," + "parentName varchar," + "security varchar,"
	  + "isDept varchar," + "isOften varchar," + "name varchar,"
	  + "pinyin varchar," + "gender varchar," + "post varchar,"
	  + "phone1 varchar," + "phone2 varchar," + "shortNum varchar,"
	  + "telephone1 varchar," + "telephone2 varchar," + "fax varchar,"
	  + "email varchar," + "note varchar," + "openfireState varchar,"
	  + "t9code varchar," + "key varchar," + "imagePath varchar," + 
	  "cyAcc varchar," + "adr varchar," + "lv int," + "rv int," + "orderNum int)";
	  /**
	   * FIELD_CARD_ID names the text id column, not _id.
	   */
	  public static final class TABLE_TCARD {
	  public static final String TABLE_NAME = "t_card";
	  public static final String FIELD_CARD_ID = "id";
	  public static final String FIELD_CID = "cId";
	  public static final String FIELD_UPHONE = "uPhone";
	  public static final String FIELD_PARENTID = "parentId";
	  public static final String FIELD_PARENTNAME = "parentName";
	  public static final String FIELD_SECURITY = "security";
	  public static final String FIELD_ISDEPT = "isDept";
	  public static final String FIELD_ISOFTEN = "isOften";
	  public static final String FIELD_NAME = "name";
	  public static final String FIELD_PINYIN = "pinyin";
	  public static final String FIELD_GENDER = "gender";
	  public static final String FIELD_POST = "post";
	  public static final String FIELD_PHONE1 = "phone1";
	  public static final String FIELD_PHONE2 = "phone2";
	  public static final String FIELD_SHORTNUM = "shortNum";
	  public static final String FIELD_TELEPHONE1 = "telephone1";
	  public static final String FIELD_TELEPHONE2 = "telephone2";
	  public static final String FIELD_FAX = "fax";
	  public static final String FIELD_EMAIL = "email";
	  public static final String FIELD_NOTE = "note";
	  public static final String FIELD_OPENFIRESTATE = "openfireState";
	  public static final String FIELD_T9CODE = "t9code";
	  public static final String FIELD_KEY = "key";
	  public static final String FIELD_IMAGEPATH = "imagePath";
	  public static final String FIELD_CYACC = "cyAcc";
	  public static final String FIELD_ADDRESS = "adr";
	  public static final String FIELD_LV = "lv";
	  public static final String FIELD_RV = "rv";
	  public static final String FIELD_ORDERNUM = "orderNum";
	  }
	  /**
	   * isRead is text like every other notice column, so a query filtering on it compares
	   * strings.
	   */
	  String CREATE_TNOTICE_SQL = "create table t_notice("
	  + "_id integer primary key autoincrement," + "id varchar," +
	  "cId varchar," + "title varchar," + "content varchar," +
	  "createtime varchar," + "updatetime varchar," + "key varchar," +
	  "url varchar," + "image varchar," + "htmlcontent varchar," +
	  "isRead varchar)"; 
	  /**
	   * FIELD_NOTICE_ID names the text id column, not the _id row key.
	   */
	  public static final class TABLE_TNOTICE {
	  public static final String TABLE_NAME = "t_notice";
	  public static final String FIELD_NOTICE_ID = "id";
	  public static final String FIELD_CID = "cId";
	  public static final String FIELD_TITLE = "title";
	  public static final String FIELD_CONTENT = "content";
	  public static final String FIELD_URL = "url";
	  public static final String FIELD_IMAGE = "image";
	  public static final String FIELD_CREATETIME = "createtime";
	  public static final String FIELD_UPDATETIME = "updatetime";
	  public static final String FIELD_KEY = "key";
	  public static final String FIELD_HTMLCONTENT = "htmlcontent";
	  public static final String FIELD_ISREAD = "isRead"; }

	/**
	 * startDate, endDate and createDate are text, so date ordering in SQL follows string order.
	 */
	String CREATE_TPROJECT_SQL = "create table t_project("
			+ "_id integer primary key autoincrement,"
			+ "name varchar,"
			+ "progress varchar,"
			+ "target varchar,"
			+ "cId varchar,"
			+ "projectId varchar,"
			+ "type varchar,"
			+ "visibility varchar,"
			+ "boss varchar,"
			+ "endDate varchar,"
			+ "members varchar,"
			+ "startDate varchar,"
			+ "creator varchar,"
			+ "createDate varchar)";
	/**
	 * FIELD_TRAGET holds the column name target.
	 */
	public static final class TABLE_TPROJECT {
		public static final String TABLE_NAME = "t_project";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_PROGRESS = "progress";
		public static final String FIELD_TRAGET = "target";
		public static final String FIELD_CID = "cId";
		public static final String FIELD_PROJECTID = "projectId";
		public static final String FIELD_TYPE = "type";
		public static final String FIELD_VISIBILITY = "visibility";
		public static final String FIELD_BOSS = "boss";
		public static final String FIELD_ENDDATE = "endDate";
		public static final String FIELD_MEMBERS = "members";
		public static final String FIELD_STARTDATE = "startDate";
		public static final String FIELD_CREATOR = "creator";
		public static final String FIELD_CREATEDATE = "createDate";
	}

	String CREATE_TDYNAMIC_SQL = "create table t_dynamic("
			+ "_id integer primary key autoincrement,"
			+ "name varchar,"
			+ "cId varchar,"
			+ "content varchar,"
			+ "id varchar,"
			+ "projectId varchar,"
			+ "phone varchar,"
			+ "modificationDate varchar,"
			+ "createDate varchar,"
			+ "parentId varchar)";
	/**
	 * FIELD_ID names the text id column, separate from _id.
	 */
	public static final class TABLE_TDYNAMIC {
		public static final String TABLE_NAME = "t_dynamic";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_CID = "cId";
		public static final String FIELD_CONTENT = "content";
		public static final String FIELD_ID = "id";
		public static final String FIELD_PROJECTID = "projectId";
		public static final String FIELD_PHONE = "phone";
		public static final String FIELD_MODIFICATIONDATE = "modificationDate";
		public static final String FIELD_CREATEDATE = "createDate";
		public static final String FIELD_PARENTID = "parentId";
	}

	String CREATE_COLLEAGUESTALK_SQL = "create table t_ColleaguesTalk("
			+ "_id integer primary key autoincrement," + "name varchar," // name 同事说姓名
			+ "cId varchar," + "phone varchar," // phone 所属手机号
			+ "parentId varchar," + "id varchar," // id 同事说唯一id号
			+ "createDate varchar," // 同事说创建时间
			+ "content varchar)"; // 同事说内容

	/**
	 * Table name is mixed case; SQLite matches table names without regard to case.
	 */
	public static final class TABLE_COLLEAGUESTALK {
		public static final String TABLE_NAME = "t_ColleaguesTalk";
		public static final String FIELD_PHONE = "phone";
		public static final String FIELD_NAME = "name";
		public static final String FIELD_CONTENT = "content";
		public static final String FIELD_ID = "id";
		public static final String FIELD_CID = "cId";
		public static final String FIELD_CREATEDATE = "createDate";
		public static final String FIELD_PARENTID = "parentId";
	}

	/**
	 * friend_msg is INTEGER while the other friend columns, including last_chattime, are text.
	 */
	String CREATE_FRIEND_SQL = "create table im_friends("
			+ "_id integer primary key autoincrement,"
			// 用户列表
			+ "friend_name varchar," + "user_jid varchar,"
			+ "friend_jid varchar," + "user_type varchar,"
			+ "friend_info varchar," + "last_chattime varchar,"
			+ "friend_cid varchar,"
			+ "friend_msg INTEGER)";
			public static final class TABLE_FRIEND {
			public static final String TABLE_NAME = "im_friends";
			public static final String FRIEND_NAME = "friend_name";
			public static final String USER_JID = "user_jid";
			public static final String FRIEND_JID = "friend_jid";
			public static final String USER_TYPE = "user_type";
			public static final String FRIEND_INFO = "friend_info";
			public static final String LAST_CHATTIME = "last_chattime";
			public static final String FRIEND_CID = "friend_cid";
			public static final String FRIEND_MSG = "friend_msg";
			}
			/**
			 * chat_time is INTEGER, so ORDER BY chat_time sorts numerically, unlike the text date
			 * columns in the other tables.
			 */
			String CREATE_CHAT_SQL = "create table im_chats(" +
			"_id integer primary key autoincrement," + "chat_type varchar,"
			+ "chat_user varchar," + "chat_from varchar," +
			"chat_to varchar," + "chat_msgtype varchar," +
			"chat_body varchar," + "chat_info varchar," +
			"chat_name varchar," + "chat_time INTEGER)";
			public static final class TABLE_CHAT {
			public static final String TABLE_NAME = "im_chats";
			public static final String CHAT_TYPE = "chat_type";
			public static final String CHAT_USER = "chat_user";
			public static final String CHAT_FROM = "chat_from";
			public static final String CHAT_TO = "chat_to";
			public static final String CHAT_MSGTYPE = "chat_msgtype";
			public static final String CHAT_BODY = "chat_body";
			public static final String CHAT_INFO = "chat_info";
			public static final String CHAT_NAME = "chat_name";
			public static final String CHAT_TIME = "chat_time"; }

	/**
	 * All member columns are text, with no uniqueness constraint on member_JID or member_room.
	 */
	String CREATE_MEMBER_SQL = "create table im_members("
			+ "_id integer primary key autoincrement," + "member_JID varchar,"
			+ "member_name varchar," + "member_role varchar,"
			+ "member_room varchar)";
	public static final class TABLE_MEMBER {
		public static final String TABLE_NAME = "im_members";
		public static final String MEMBER_JID = "member_JID";
		public static final String MEMBER_NAME = "member_name";
		public static final String MEMBER_ROLE = "member_role";
		public static final String MEMBER_ROOM = "member_room";
	}

	/**
	 * group_createtime and group_modifytime are text, so they order as strings.
	 */
	String CREATE_GROUP_SQL = "create table t_group("
			+ "_id integer primary key autoincrement,"
			+ "group_name varchar," + "group_creator varchar,"
			+ "group_createtime varchar," + "group_id varchar,"
			+ "group_visible varchar," + "group_modifytime varchar)";
	/**
	 * GROUP_CREATETIMR and GROUP_MODIFYTIMR hold the column names group_createtime and
	 * group_modifytime.
	 */
	public static final class TABLE_GROUP {
		public static final String TABLE_NAME = "t_group";
		public static final String GROUP_NAME = "group_name";
		public static final String GROUP_CREATOR = "group_creator";
		public static final String GROUP_CREATETIMR = "group_createtime";
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_VISIBLE = "group_visible";
		public static final String GROUP_MODIFYTIMR = "group_modifytime";
	}

	/**
	 * All group member columns are text; groupmember_groupId carries no constraint tying it to
	 * t_group.
	 */
	String CREATE_GROUPMEMBER_SQL = "create table t_groupmember("
			+ "_id integer primary key autoincrement,"
			+ "groupmember_company varchar," + "groupmember_phone1 varchar,"
			+ "groupmember_phone2 varchar," + "groupmember_email varchar,"
			+ "groupmember_fax varchar," + "groupmember_groupId varchar,"
			+ "groupmember_csoporttagId varchar," + "groupmember_cellphone1 varchar,"
			+ "groupmember_cellphone2 varchar," + "groupmember_cornet varchar,"
			+ "groupmember_createTime varchar," + "groupmember_modifyTime varchar," 
			+ "groupmember_address varchar," + "groupmember_name varchar," + 
			"groupmember_position varchar)";
	public static final class TABLE_GROUPMEMBER {
			public static final String TABLE_NAME = "t_groupmember";
			public static final String GROUPMEMBER_COMPANY = "groupmember_company";
			public static final String GROUPMEMBER_PHONE1 = "groupmember_phone1";
			public static final String GROUPMEMBER_PHONE2 = "groupmember_phone2";
			public static final String GROUPMEMBER_EMAIL = "groupmember_email";
			public static final String GROUPMEMBER_FAX = "groupmember_fax";
			public static final String GROUPMEMBER_GROUPID = "groupmember_groupId";
			public static final String GROUPMEMBER_CSOPORTTAGID = "groupmember_csoporttagId";
			public static final String GROUPMEMBER_CELLPHONE1 = "groupmember_cellphone1";
			public static final String GROUPMEMBER_CELLPHONE2 = "groupmember_cellphone2";
			public static final String GROUPMEMBER_CORNET = "groupmember_cornet";
			public static final String GROUPMEMBER_CREATETIME = "groupmember_createTime";
			public static final String GROUPMEMBER_MODIFYTIME = "groupmember_modifyTime";
			public static final String GROUPMEMBER_ADDRESS = "groupmember_address";
			public static final String GROUPMEMBER_NAME = "groupmember_name";
			public static final String GROUPMEMBER_POSITION = "groupmember_position";
	}
	/**
	 * Among the upgrade steps, only upgradeBeforeDBVersion13 drops and recreates t_tag;
	 * upgradeBeforeDBVersion12 leaves it in place before calling onCreate.
	 */
	String CREATE_TAG_SQL="create table t_tag("
			+"_id integer primary key autoincrement,"
			+"tag_id varchar,"
			+"tag_content varchar,"
			+"tag_phone varchar,"
			+"tag_marked varchar,"
			+"tag_markedname varchar,"
			+"tag_updateDate varchar,"
			+"tag_markdate varchar)";
	public static final class TABLE_TAG{
		public static final String TABLE_NAME = "t_tag";
		public static final String TAG_ID = "tag_id";
		public static final String TAG_CONTENT = "tag_content";
		public static final String TAG_PHONE = "tag_phone";
		public static final String TAG_MARKED = "tag_marked";
		public static final String TAG_MARKEDNAME = "tag_markedname";
		public static final String TAG_UPDATEDATE = "tag_updateDate";
		public static final String TAG_MARKDATE = "tag_markdate";
	}
	
	/**
	 * Only onCreate creates t_calllogs, including the call at the end of upgradeBeforeDBVersion12;
	 * no other upgrade step drops or creates it.
	 */
	String CREATE_TABLE_CALLLOGS="create table t_calllogs("
			+"_id integer primary key autoincrement,"
			+"id varchar,"
			+"number varchar,"
			+"name varchar,"
			+"date varchar,"
			+"type varchar,"
			+"duration varchar)";
	public static final class TABLE_CALLLOGS{
		public static final String TABLE_NAME = "t_calllogs";
		public static final String CALLLOGS_ID = "id";
		public static final String CALLLOGS_NUMBER = "number";
		public static final String CALLLOGS_NAME = "name";
		public static final String CALLLOGS_DATE = "date";
		public static final String CALLLOGS_TYPE = "type";
		public static final String CALLLOGS_DURATION = "duration";
	}
	
	/**
	 * Created by onCreate and also by upgradeBeforeDBVersion13 and upgradeBeforeDBVersion14, which
	 * issue the create without dropping the table first.
	 */
	String CREATE_TCCI_SQL ="create table t_cci("
			+"_id integer primary key autoincrement,"
			+"uPhone varchar,"
			+"uCID varchar,"
			+"uCCI varchar)";
	public static final class TABLE_CCI{
		public static final String TABLE_NAME = "t_cci";
		public static final String FIELD_UPHONE = "uPhone";
		public static final String FIELD_UCID = "uCID";
		public static final String FIELD_UCCI = "uCCI";
	}

	/**
	 * SQLiteOpenHelper calls this for a file with no schema, inside a transaction, so a failing
	 * statement rolls back the tables made so far and the version is not recorded. None of these
	 * tables declares a foreign key, so the order of the statements does not matter. A new table
	 * has to be added here and in the upgrade step for the version that introduces it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_LOCALPHONE_SQL);
		db.execSQL(CREATE_TUSER_SQL);
		db.execSQL(CREATE_TCOMPANY_SQL);
		db.execSQL(CREATE_TCARD_SQL);
		db.execSQL(CREATE_TNOTICE_SQL);
		db.execSQL(CREATE_TPROJECT_SQL);
		db.execSQL(CREATE_TDYNAMIC_SQL);
		db.execSQL(CREATE_FRIEND_SQL);
		db.execSQL(CREATE_CHAT_SQL);
		db.execSQL(CREATE_MEMBER_SQL);
		db.execSQL(CREATE_COLLEAGUESTALK_SQL);
		db.execSQL(CREATE_GROUP_SQL);
		db.execSQL(CREATE_GROUPMEMBER_SQL);
		db.execSQL(CREATE_TAG_SQL);
		db.execSQL(CREATE_TABLE_CALLLOGS);
		db.execSQL(CREATE_TCCI_SQL);
	}

	/**
	 * The branches are else-if on the stored version, so exactly one runs per upgrade and reaches
	 * version 16 in one pass. For example, stored 13 fails the <12 and <13 tests, matches <15, and
	 * runs the 14 step then the 15 step. Stored 12 runs the 13 step then the 15 step. Stored 5
	 * runs only the 12 step, which ends in onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			// On Android, System.out output appears in logcat.
			System.out.println("-----onUpgrade-----" + oldVersion);
			// 通过旧版本号操作
			if (oldVersion < 12) {
				upgradeBeforeDBVersion12(db);
			} else if (oldVersion < 13) {
				upgradeBeforeDBVersion13(db);
				// upgradeBeforeDBVersion13 has just rebuilt t_card, and the 15 step drops and
				// rebuilds it again along with t_company, so this path ends with both tables
				// empty.
				upgradeBeforeDBVersion15(db);
			}else if (oldVersion < 15) {
				// Covers stored versions 13 and 14: t_card is rebuilt twice here as well, and
				// t_cci is created.
				upgradeBeforeDBVersion14(db);
				upgradeBeforeDBVersion15(db);
			}else if (oldVersion < 16) {
				// Stored version 15 only needs the t_card and t_company rebuild.
				upgradeBeforeDBVersion15(db);
			}
		}
	}
	/**
	 * Taken when the stored version is 12 to 15. t_card and t_company lose all their rows, and the
	 * other tables keep their data.
	 */
	private void upgradeBeforeDBVersion15(SQLiteDatabase db) {
		// DROP TABLE IF EXISTS succeeds whether or not the table is present. The drops must come
		// before the creates because create table without IF NOT EXISTS fails on an existing
		// table.
		db.execSQL("DROP TABLE IF EXISTS t_card");
		db.execSQL("DROP TABLE IF EXISTS t_company");
		db.execSQL(CREATE_TCARD_SQL);
		db.execSQL(CREATE_TCOMPANY_SQL);
		
	}
	/**
	 * Reached for stored versions 13 and 14. It empties t_card by recreating it and creates t_cci
	 * without a drop or IF NOT EXISTS, so it needs t_cci to be absent in those versions.
	 */
	private void upgradeBeforeDBVersion14(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS t_card");
		db.execSQL(CREATE_TCCI_SQL);
		db.execSQL(CREATE_TCARD_SQL);
	}

	/**
	 * Reached only for stored version 12. It recreates t_notice, t_tag and t_card empty and
	 * creates t_cci without dropping it first; onUpgrade then runs the 15 step.
	 */
	private void upgradeBeforeDBVersion13(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS t_notice");
		db.execSQL("DROP TABLE IF EXISTS t_tag");
		db.execSQL("DROP TABLE IF EXISTS t_card");
		db.execSQL(CREATE_TNOTICE_SQL);
		db.execSQL(CREATE_TAG_SQL);
		db.execSQL(CREATE_TCCI_SQL);
		db.execSQL(CREATE_TCARD_SQL);
	}

	/**
	 * Reached for any stored version below 12. It drops thirteen tables and rebuilds the schema
	 * through onCreate, so every row in them is lost. onCreate also issues create table for t_tag,
	 * t_calllogs and t_cci, which are not dropped here, so those three must be absent.
	 */
	private void upgradeBeforeDBVersion12(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS t_user");
		db.execSQL("DROP TABLE IF EXISTS t_company");
		db.execSQL("DROP TABLE IF EXISTS t_card");
		db.execSQL("DROP TABLE IF EXISTS t_notice");
		db.execSQL("DROP TABLE IF EXISTS t_project");
		db.execSQL("DROP TABLE IF EXISTS t_dynamic");
		db.execSQL("DROP TABLE IF EXISTS t_ColleaguesTalk");
		db.execSQL("DROP TABLE IF EXISTS im_friends");
		db.execSQL("DROP TABLE IF EXISTS im_chats");
		db.execSQL("DROP TABLE IF EXISTS im_members");
		db.execSQL("DROP TABLE IF EXISTS t_group");
		db.execSQL("DROP TABLE IF EXISTS t_groupmember");
		db.execSQL("DROP TABLE IF EXISTS t_localphone");
		onCreate(db);
	}
}
