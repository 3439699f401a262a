/*
 * MMC_TABLE: the MML command table that the platform's MML daemon keeps in the shared memory
 * segment of sys.conf [SHM_KEY] MMC_TABLE. jniualib (MMC_Shm) only reads it. Native byte order,
 * strings NUL-terminated.
 *
 *   mmc_table_t  : int nCmd, then MMC_MAX_CMD commands
 *   mmc_cmd_t    : msgId, cmdId, dash-separated name (dis-user-info), nPara, parameters in index order
 *   mmc_para_t   : name, nEnum (0 = not an enum), enum labels with their int values
 */
#ifndef MMC_TABLE_H
#define MMC_TABLE_H

#define MMC_MAX_CMD   64
#define MMC_MAX_PARA  16
#define MMC_MAX_ENUM  8
#define MMC_NAME_LEN  32
#define MMC_CMD_LEN   64

typedef struct {
	int  value;
	char label[MMC_NAME_LEN];
} mmc_enum_t;

typedef struct {
	char       name[MMC_NAME_LEN];
	int        nEnum;
	mmc_enum_t enums[MMC_MAX_ENUM];
} mmc_para_t;

typedef struct {
	int        msgId;
	int        cmdId;
	char       name[MMC_CMD_LEN];
	int        nPara;
	mmc_para_t para[MMC_MAX_PARA];
} mmc_cmd_t;

typedef struct {
	int       nCmd;
	mmc_cmd_t cmd[MMC_MAX_CMD];
} mmc_table_t;

#endif
