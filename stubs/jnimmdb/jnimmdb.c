/*
 * Stand-in for jnimmdb, the JNI client library of the UAMMDB main-memory database, which can't be
 * had here. It implements the natives of com.norvilix.mmdb_jdbc.MMDBJNI that the wrappers call,
 * over SQLite (Debian's libsqlite3): each MMDB name is one database file
 * $UASYS_HOME/mmdb/<name>.db, opened once per process and shared by every connection to it.
 * A unique key violation is reported as -21104, the code MMDBJNI expects; other failures as the negative
 * SQLite result code, with the message on stderr.
 * Build: stubs/jnimmdb/build.sh, which writes uasys/lib/libjnimmdb.so.
 */
#include <jni.h>
#include <sqlite3.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define UNIQUE_KEY_VIOLATION (-21104)

/* type codes of MMDBRecordConverter */
enum { T_CHAR = 0, T_INTEGER = 1, T_STRING = 3, T_SHORT = 4, T_INT_ARRAY = 7,
	T_SHORT_ARRAY = 9, T_LONG = 12, T_LONG_ARRAY = 14 };

typedef struct conn { struct conn *next; char *name; sqlite3 *db; } conn_t;
typedef struct rs rs_t;
/* a prepared statement; rs is the result set of its last query while that is open */
typedef struct pstmt { conn_t *conn; sqlite3_stmt *st; rs_t *rs; } pstmt_t;
/* owner is NULL when the result set owns st; st is NULL once detached from its statement;
 * state: 0 before the first row, 1 on a row, -1 past the end */
struct rs { conn_t *conn; sqlite3_stmt *st; pstmt_t *owner; int state; };

#define CONN(h) ((conn_t *)(intptr_t)(h))
#define PSTMT(h) ((pstmt_t *)(intptr_t)(h))
#define RS(h) ((rs_t *)(intptr_t)(h))

static conn_t *conns;
static pthread_mutex_t conns_lock = PTHREAD_MUTEX_INITIALIZER;
static jclass cInteger, cShort, cLong, cDouble;
static jmethodID mInteger, mShort, mLong, mDouble;

static void throw_sql(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/sql/SQLException"), msg);
}

/* called with the connection's mutex held, so the message is this call's */
static int fail(sqlite3 *db)
{
	int rc = sqlite3_extended_errcode(db);

	fprintf(stderr, "jnimmdb stand-in: %s\n", sqlite3_errmsg(db));
	if (rc == SQLITE_CONSTRAINT_UNIQUE || rc == SQLITE_CONSTRAINT_PRIMARYKEY)
		return UNIQUE_KEY_VIOLATION;
	return -rc;
}

static conn_t *open_conn(JNIEnv *env, const char *name)
{
	jclass envClass = (*env)->FindClass(env, "com/norvilix/ualib/syslib/Environment");
	jmethodID homeId;
	jstring jhome;
	const char *home;
	char *path;
	conn_t *c;
	sqlite3 *db;

	if (envClass == NULL)
		return NULL;
	homeId = (*env)->GetStaticMethodID(env, envClass, "UASYS_HOME", "()Ljava/lang/String;");
	if (homeId == NULL)
		return NULL;
	jhome = (*env)->CallStaticObjectMethod(env, envClass, homeId);
	if (jhome == NULL)
		return NULL;
	home = (*env)->GetStringUTFChars(env, jhome, NULL);
	path = malloc(strlen(home) + strlen(name) + 16);
	sprintf(path, "%s/mmdb", home);
	mkdir(path, 0755);
	sprintf(path, "%s/mmdb/%s.db", home, name);
	(*env)->ReleaseStringUTFChars(env, jhome, home);

	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
		fprintf(stderr, "jnimmdb stand-in: %s: %s\n", path, sqlite3_errmsg(db));
		sqlite3_close(db);
		free(path);
		return NULL;
	}
	free(path);
	sqlite3_busy_timeout(db, 5000);
	c = malloc(sizeof(conn_t));
	c->name = strdup(name);
	c->db = db;
	c->next = conns;
	conns = c;
	return c;
}

static jlong JNICALL initMMDB(JNIEnv *env, jclass cls, jstring jname)
{
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	conn_t *c;

	pthread_mutex_lock(&conns_lock);
	for (c = conns; c != NULL; c = c->next)
		if (strcmp(c->name, name) == 0)
			break;
	if (c == NULL)
		c = open_conn(env, name);
	pthread_mutex_unlock(&conns_lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return (jlong)(intptr_t)c;
}

/* runs st to the end; the count of rows it changed, or a negative code */
static int run_update(conn_t *c, sqlite3_stmt *st)
{
	sqlite3_mutex *m = sqlite3_db_mutex(c->db);
	int before, rc;

	sqlite3_mutex_enter(m);
	before = sqlite3_total_changes(c->db);
	while ((rc = sqlite3_step(st)) == SQLITE_ROW)
		;
	rc = rc == SQLITE_DONE ? sqlite3_total_changes(c->db) - before : fail(c->db);
	sqlite3_reset(st);
	sqlite3_mutex_leave(m);
	return rc;
}

/* NULL on failure, with the code in *rc */
static sqlite3_stmt *prepare(JNIEnv *env, conn_t *c, jstring jsql, int *rc)
{
	const char *sql = (*env)->GetStringUTFChars(env, jsql, NULL);
	sqlite3_mutex *m = sqlite3_db_mutex(c->db);
	sqlite3_stmt *st = NULL;

	sqlite3_mutex_enter(m);
	if (sqlite3_prepare_v2(c->db, sql, -1, &st, NULL) != SQLITE_OK)
		*rc = fail(c->db);
	sqlite3_mutex_leave(m);
	(*env)->ReleaseStringUTFChars(env, jsql, sql);
	return st;
}

static jint JNICALL executeUpdate(JNIEnv *env, jclass cls, jlong h, jstring jsql)
{
	int rc = 0;
	sqlite3_stmt *st = prepare(env, CONN(h), jsql, &rc);

	if (st != NULL) {
		rc = run_update(CONN(h), st);
		sqlite3_finalize(st);
	}
	return rc;
}

/* the type code and byte size of a column, from its declared type:
 * int, short, long, char, char(n), int_array(n), short_array(n), long_array(n) */
static int column_type(sqlite3_stmt *st, int col, int *size)
{
	const char *decl = sqlite3_column_decltype(st, col);
	size_t len;
	int n;

	if (decl == NULL) {
		/* an expression: typed by its value on the current row */
		*size = 8;
		if (sqlite3_column_type(st, col) == SQLITE_INTEGER)
			return T_LONG;
		*size = 0;
		return T_STRING;
	}
	len = strcspn(decl, "( ");
	n = decl[len] == '(' ? atoi(decl + len + 1) : 1;
#define IS(s) (len == strlen(s) && strncasecmp(decl, s, len) == 0)
	if (IS("int") || IS("integer"))
		return *size = 4, T_INTEGER;
	if (IS("short") || IS("smallint"))
		return *size = 2, T_SHORT;
	if (IS("long") || IS("bigint"))
		return *size = 8, T_LONG;
	if (IS("int_array"))
		return *size = 4 * n, T_INT_ARRAY;
	if (IS("short_array"))
		return *size = 2 * n, T_SHORT_ARRAY;
	if (IS("long_array"))
		return *size = 8 * n, T_LONG_ARRAY;
	if (IS("char") && decl[len] != '(')
		return *size = 1, T_CHAR;
#undef IS
	*size = decl[len] == '(' ? n : 0;
	return T_STRING;
}

static void fill_meta(JNIEnv *env, rs_t *rs, jobject meta)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, meta), "addColumn", "(Ljava/lang/String;IIIZ)V");
	int i, n = sqlite3_column_count(rs->st), offset = 0;

	for (i = 0; add != NULL && i < n && !(*env)->ExceptionCheck(env); i++) {
		const char *table = sqlite3_column_table_name(rs->st, i);
		const char *origin = sqlite3_column_origin_name(rs->st, i);
		int size, autoInc = 0, type = column_type(rs->st, i, &size);
		jstring name = (*env)->NewStringUTF(env, sqlite3_column_name(rs->st, i));

		if (table != NULL && origin != NULL)
			sqlite3_table_column_metadata(rs->conn->db, sqlite3_column_database_name(rs->st, i),
					table, origin, NULL, NULL, NULL, NULL, &autoInc);
		(*env)->CallVoidMethod(env, meta, add, name, type, size, offset, autoInc ? JNI_TRUE : JNI_FALSE);
		(*env)->DeleteLocalRef(env, name);
		offset += size;
	}
}

static rs_t *new_rs(JNIEnv *env, conn_t *c, sqlite3_stmt *st, pstmt_t *owner, jobject meta)
{
	rs_t *rs = malloc(sizeof(rs_t));

	rs->conn = c;
	rs->st = st;
	rs->owner = owner;
	rs->state = 0;
	if (meta != NULL)
		fill_meta(env, rs, meta);
	return rs;
}

static jlong JNICALL executeQuery(JNIEnv *env, jclass cls, jlong h, jstring jsql, jobject meta)
{
	int rc;
	sqlite3_stmt *st = prepare(env, CONN(h), jsql, &rc);

	return st == NULL ? 0 : (jlong)(intptr_t)new_rs(env, CONN(h), st, NULL, meta);
}

static jboolean JNICALL rsNext(JNIEnv *env, jclass cls, jlong h)
{
	rs_t *rs = RS(h);
	sqlite3_mutex *m;
	int rc;

	/* detached (its statement ran again or closed) or past the end */
	if (rs->st == NULL || rs->state < 0)
		return JNI_FALSE;
	m = sqlite3_db_mutex(rs->conn->db);
	sqlite3_mutex_enter(m);
	rc = sqlite3_step(rs->st);
	rs->state = rc == SQLITE_ROW ? 1 : -1;
	if (rc != SQLITE_ROW && rc != SQLITE_DONE)
		throw_sql(env, sqlite3_errmsg(rs->conn->db));
	sqlite3_mutex_leave(m);
	return rs->state > 0;
}

/* 0-based column for a 1-based index, or -1 with an SQLException pending */
static int column_at(JNIEnv *env, rs_t *rs, jint idx)
{
	if (rs->st == NULL || rs->state != 1) {
		throw_sql(env, "no current row");
		return -1;
	}
	if (idx < 1 || idx > sqlite3_column_count(rs->st)) {
		throw_sql(env, "column index out of range");
		return -1;
	}
	return idx - 1;
}

static int column_named(JNIEnv *env, rs_t *rs, jstring jname)
{
	const char *name;
	int i, n;

	if (column_at(env, rs, 1) < 0)
		return -1;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	n = sqlite3_column_count(rs->st);
	for (i = 0; i < n; i++)
		if (strcasecmp(sqlite3_column_name(rs->st, i), name) == 0)
			break;
	if (i == n)
		throw_sql(env, "no such column");
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return i < n ? i : -1;
}

static jstring get_string(JNIEnv *env, rs_t *rs, int col)
{
	const unsigned char *text = sqlite3_column_text(rs->st, col);

	return text == NULL ? NULL : (*env)->NewStringUTF(env, (const char *)text);
}

static jint get_int(JNIEnv *env, rs_t *rs, int col)
{
	return sqlite3_column_int(rs->st, col);
}

static jlong get_long(JNIEnv *env, rs_t *rs, int col)
{
	return sqlite3_column_int64(rs->st, col);
}

static jbyteArray get_bytes(JNIEnv *env, rs_t *rs, int col)
{
	const void *data = sqlite3_column_blob(rs->st, col);
	int n = sqlite3_column_bytes(rs->st, col);
	jbyteArray ret;

	if (data == NULL)
		return NULL;
	ret = (*env)->NewByteArray(env, n);
	if (ret != NULL)
		(*env)->SetByteArrayRegion(env, ret, 0, n, data);
	return ret;
}

/* an array column holds its numbers as text ("1 2 3" or "1,2,3"); int[], short[] or long[]
 * after its declared type, int[] for an undeclared one */
static jobject get_array(JNIEnv *env, rs_t *rs, int col)
{
	const char *text = (const char *)sqlite3_column_text(rs->st, col);
	const char *s;
	char *end;
	int size, type = column_type(rs->st, col, &size);
	jsize n = 0, i = 0;
	jlong *values;
	jobject ret = NULL;

	if (text == NULL)
		return NULL;
	/* numbers and separators alternate, so there are at most len / 2 + 1 */
	values = malloc(sizeof(jlong) * (strlen(text) / 2 + 1));
	for (s = text; *s; s = end) {
		jlong v = strtoll(s, &end, 10);
		if (end == s)
			end++;
		else
			values[n++] = v;
	}
	if (type == T_SHORT_ARRAY) {
		jshort *a = malloc(sizeof(jshort) * (n + 1));
		for (i = 0; i < n; i++)
			a[i] = (jshort)values[i];
		if ((ret = (*env)->NewShortArray(env, n)) != NULL)
			(*env)->SetShortArrayRegion(env, ret, 0, n, a);
		free(a);
	} else if (type == T_LONG_ARRAY) {
		if ((ret = (*env)->NewLongArray(env, n)) != NULL)
			(*env)->SetLongArrayRegion(env, ret, 0, n, values);
	} else {
		jint *a = malloc(sizeof(jint) * (n + 1));
		for (i = 0; i < n; i++)
			a[i] = (jint)values[i];
		if ((ret = (*env)->NewIntArray(env, n)) != NULL)
			(*env)->SetIntArrayRegion(env, ret, 0, n, a);
		free(a);
	}
	free(values);
	return ret;
}

/* Integer, Short or Long after the declared type, String, Double, byte[], or an array */
static jobject get_object(JNIEnv *env, rs_t *rs, int col)
{
	int size, type = column_type(rs->st, col, &size);
	sqlite3_int64 v;

	switch (sqlite3_column_type(rs->st, col)) {
	case SQLITE_NULL:
		return NULL;
	case SQLITE_INTEGER:
		v = sqlite3_column_int64(rs->st, col);
		if (type == T_SHORT)
			return (*env)->CallStaticObjectMethod(env, cShort, mShort, (jshort)v);
		if (type == T_LONG || v != (jint)v)
			return (*env)->CallStaticObjectMethod(env, cLong, mLong, (jlong)v);
		return (*env)->CallStaticObjectMethod(env, cInteger, mInteger, (jint)v);
	case SQLITE_FLOAT:
		return (*env)->CallStaticObjectMethod(env, cDouble, mDouble, sqlite3_column_double(rs->st, col));
	case SQLITE_BLOB:
		return get_bytes(env, rs, col);
	default:
		if (type == T_INT_ARRAY || type == T_SHORT_ARRAY || type == T_LONG_ARRAY)
			return get_array(env, rs, col);
		return get_string(env, rs, col);
	}
}

/* each getter by 1-based index and by column name */
#define GETTER(jtype, get, none) \
static jtype JNICALL get##_at(JNIEnv *env, jclass cls, jlong h, jint idx) \
{ \
	int col = column_at(env, RS(h), idx); \
	return col < 0 ? none : get(env, RS(h), col); \
} \
static jtype JNICALL get##_named(JNIEnv *env, jclass cls, jlong h, jstring name) \
{ \
	int col = column_named(env, RS(h), name); \
	return col < 0 ? none : get(env, RS(h), col); \
}
GETTER(jstring, get_string, NULL)
GETTER(jint, get_int, 0)
GETTER(jlong, get_long, 0)
GETTER(jbyteArray, get_bytes, NULL)
GETTER(jobject, get_array, NULL)
GETTER(jobject, get_object, NULL)

static void JNICALL rsGetMetaData(JNIEnv *env, jclass cls, jlong h, jobject meta)
{
	if (RS(h)->st == NULL)
		throw_sql(env, "result set is closed");
	else
		fill_meta(env, RS(h), meta);
}

/* ends the statement's open query, if any: its result set sees no more rows */
static void release(pstmt_t *p)
{
	if (p->rs != NULL) {
		p->rs->st = NULL;
		p->rs->owner = NULL;
		p->rs = NULL;
	}
	sqlite3_reset(p->st);
}

static jint JNICALL rsClose(JNIEnv *env, jclass cls, jlong h)
{
	rs_t *rs = RS(h);

	if (rs->owner != NULL)
		release(rs->owner);
	else if (rs->st != NULL)
		sqlite3_finalize(rs->st);
	free(rs);
	return 0;
}

static jlong JNICALL prepareStatement(JNIEnv *env, jclass cls, jlong h, jstring jsql)
{
	int rc;
	sqlite3_stmt *st = prepare(env, CONN(h), jsql, &rc);
	pstmt_t *p;

	if (st == NULL)
		return 0;
	p = malloc(sizeof(pstmt_t));
	p->conn = CONN(h);
	p->st = st;
	p->rs = NULL;
	return (jlong)(intptr_t)p;
}

/* binds under the connection's mutex, so a failure reports its own message */
#define BIND(h, call) \
	sqlite3_mutex *m = sqlite3_db_mutex(PSTMT(h)->conn->db); \
	int rc; \
	sqlite3_mutex_enter(m); \
	release(PSTMT(h)); \
	rc = call == SQLITE_OK ? 0 : fail(PSTMT(h)->conn->db); \
	sqlite3_mutex_leave(m)

static jint JNICALL pstmtSetInt(JNIEnv *env, jclass cls, jlong h, jint idx, jint value)
{
	BIND(h, sqlite3_bind_int(PSTMT(h)->st, idx, value));
	return rc;
}

static jint JNICALL pstmtSetString(JNIEnv *env, jclass cls, jlong h, jint idx, jstring jvalue)
{
	const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
	BIND(h, sqlite3_bind_text(PSTMT(h)->st, idx, value, -1, SQLITE_TRANSIENT));
	(*env)->ReleaseStringUTFChars(env, jvalue, value);
	return rc;
}

static jint JNICALL pstmtExecuteUpdate(JNIEnv *env, jclass cls, jlong h)
{
	release(PSTMT(h));
	return run_update(PSTMT(h)->conn, PSTMT(h)->st);
}

static jlong JNICALL pstmtExecuteQuery(JNIEnv *env, jclass cls, jlong h, jobject meta)
{
	pstmt_t *p = PSTMT(h);

	release(p);
	p->rs = new_rs(env, p->conn, p->st, p, meta);
	return (jlong)(intptr_t)p->rs;
}

static jint JNICALL pstmtClose(JNIEnv *env, jclass cls, jlong h)
{
	release(PSTMT(h));
	sqlite3_finalize(PSTMT(h)->st);
	free(PSTMT(h));
	return 0;
}

#define STR "Ljava/lang/String;"
#define META "Lcom/norvilix/mmdb_jdbc/MMDBResultSetMetaData;"
static JNINativeMethod methods[] = {
	{ "_initMMDB", "(" STR ")J", initMMDB },
	{ "_executeUpdate", "(J" STR ")I", executeUpdate },
	{ "_executeQuery", "(J" STR META ")J", executeQuery },
	{ "_RS_next", "(J)Z", rsNext },
	{ "_RS_getString", "(J" STR ")" STR, get_string_named },
	{ "_RS_getString", "(JI)" STR, get_string_at },
	{ "_RS_getInt", "(J" STR ")I", get_int_named },
	{ "_RS_getInt", "(JI)I", get_int_at },
	{ "_RS_getLong", "(J" STR ")J", get_long_named },
	{ "_RS_getLong", "(JI)J", get_long_at },
	{ "_RS_getBytes", "(J" STR ")[B", get_bytes_named },
	{ "_RS_getBytes", "(JI)[B", get_bytes_at },
	{ "_RS_getArray", "(J" STR ")Ljava/lang/Object;", get_array_named },
	{ "_RS_getArray", "(JI)Ljava/lang/Object;", get_array_at },
	{ "_RS_getObject", "(J" STR ")Ljava/lang/Object;", get_object_named },
	{ "_RS_getObject", "(JI)Ljava/lang/Object;", get_object_at },
	{ "_RS_close", "(J)I", rsClose },
	{ "_prepareStatement", "(J" STR ")J", prepareStatement },
	{ "_pstmt_setInt", "(JII)I", pstmtSetInt },
	{ "_pstmt_setString", "(JI" STR ")I", pstmtSetString },
	{ "_pstmt_executeUpdate", "(J)I", pstmtExecuteUpdate },
	{ "_pstmt_executeQuery", "(J" META ")J", pstmtExecuteQuery },
	{ "_pstmt_close", "(J)I", pstmtClose },
	{ "RS_getMetaData", "(J" META ")V", rsGetMetaData },
};

static jclass box(JNIEnv *env, const char *name, const char *sig, jmethodID *valueOf)
{
	jclass c = (*env)->FindClass(env, name);

	*valueOf = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
	return (*env)->NewGlobalRef(env, c);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass jni;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	cInteger = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", &mInteger);
	cShort = box(env, "java/lang/Short", "(S)Ljava/lang/Short;", &mShort);
	cLong = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", &mLong);
	cDouble = box(env, "java/lang/Double", "(D)Ljava/lang/Double;", &mDouble);
	jni = (*env)->FindClass(env, "com/norvilix/mmdb_jdbc/MMDBJNI");
	if (jni == NULL || (*env)->RegisterNatives(env, jni, methods, sizeof(methods) / sizeof(methods[0])) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}
