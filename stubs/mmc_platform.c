/*
 * STAND-IN for the platform processes that own HEART_BEAT and MMC_TABLE (the monitor and the MML
 * daemon), which are not part of this project.
 *
 *   mmc_platform UASYS_HOME      creates the HEART_BEAT segment, and creates and fills MMC_TABLE
 *                                (layout in src/main/c/mmc_table.h) from UASYS_HOME/data/mmc_table.txt
 *   mmc_platform -r UASYS_HOME   removes both segments and the queues of the [PROCESS] records
 *
 * Keys come from sys.conf [SHM_KEY] (KEYBASE added to each). Table lines:
 *   msgId  command-name  parameter...     an enum int parameter is NAME:LABEL0,LABEL1,... (values 0,1,...)
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/msg.h>
#include <sys/shm.h>

#include "mmc_table.h"

#define HEART_BEAT_SIZE (20 * 64)

static char *trim(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t') s++;
	e = s + strlen(s);
	while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\n' || e[-1] == '\r')) *--e = 0;
	return s;
}

static FILE *openFile(const char *home, const char *name)
{
	char path[1024];
	FILE *f;
	snprintf(path, sizeof(path), "%s/data/%s", home, name);
	if ((f = fopen(path, "r")) == NULL) {
		perror(path);
		exit(1);
	}
	return f;
}

/* Reads [SHM_KEY] KEYBASE, HEART_BEAT, MMC_TABLE and the [PROCESS] queue keys from sys.conf. */
static void readSysConf(const char *home, int *keyBase, int *heartBeat, int *mmcTable, int *queues, int *nQueue)
{
	char line[512], section[64] = "";
	FILE *f = openFile(home, "sys.conf");
	*keyBase = *heartBeat = *mmcTable = -1;
	*nQueue = 0;
	while (fgets(line, sizeof(line), f) != NULL) {
		char *s = strchr(line, '#'), *eq, *col[6];
		int n = 0;
		if (s != NULL) *s = 0;
		s = trim(line);
		if (*s == '[') {
			sscanf(s, "[%63[^]]", section);
			continue;
		}
		if (strcmp(section, "SHM_KEY") == 0 && (eq = strchr(s, '=')) != NULL) {
			*eq = 0;
			int v = (int)strtol(trim(eq + 1), NULL, 0);
			if (strcmp(trim(s), "KEYBASE") == 0) *keyBase = v;
			else if (strcmp(trim(s), "HEART_BEAT") == 0) *heartBeat = v;
			else if (strcmp(trim(s), "MMC_TABLE") == 0) *mmcTable = v;
		} else if (strcmp(section, "PROCESS") == 0) {
			for (s = strtok(s, " \t"); s != NULL && n < 6; s = strtok(NULL, " \t")) col[n++] = s;
			if (n == 6 && *nQueue < 64) queues[(*nQueue)++] = (int)strtol(col[5] + 2, NULL, 16);
		}
	}
	fclose(f);
	if (*keyBase < 0) *keyBase = 0;
	if (*heartBeat < 0 || *mmcTable < 0) {
		fprintf(stderr, "sys.conf [SHM_KEY] needs HEART_BEAT and MMC_TABLE\n");
		exit(1);
	}
}

static void fillTable(const char *home, mmc_table_t *tbl)
{
	char line[1024];
	FILE *f = openFile(home, "mmc_table.txt");
	memset(tbl, 0, sizeof(*tbl));
	while (fgets(line, sizeof(line), f) != NULL && tbl->nCmd < MMC_MAX_CMD) {
		char *s = strchr(line, '#'), *tok, *labels;
		mmc_cmd_t *cmd = &tbl->cmd[tbl->nCmd];
		if (s != NULL) *s = 0;
		if ((tok = strtok(line, " \t\r\n")) == NULL) continue;
		cmd->msgId = atoi(tok);
		cmd->cmdId = tbl->nCmd + 1;
		if ((tok = strtok(NULL, " \t\r\n")) == NULL) continue;
		snprintf(cmd->name, MMC_CMD_LEN, "%s", tok);
		while ((tok = strtok(NULL, " \t\r\n")) != NULL && cmd->nPara < MMC_MAX_PARA) {
			mmc_para_t *para = &cmd->para[cmd->nPara++];
			if ((labels = strchr(tok, ':')) != NULL) *labels++ = 0;
			snprintf(para->name, MMC_NAME_LEN, "%s", tok);
			for (; labels != NULL && *labels && para->nEnum < MMC_MAX_ENUM; para->nEnum++) {
				char *comma = strchr(labels, ',');
				if (comma != NULL) *comma = 0;
				para->enums[para->nEnum].value = para->nEnum;
				snprintf(para->enums[para->nEnum].label, MMC_NAME_LEN, "%s", labels);
				labels = comma != NULL ? comma + 1 : NULL;
			}
		}
		tbl->nCmd++;
	}
	fclose(f);
}

static void *create(int key, size_t size)
{
	int id = shmget(key, size, IPC_CREAT | 0666);
	void *p = id < 0 ? (void *)-1 : shmat(id, NULL, 0);
	if (p == (void *)-1) {
		fprintf(stderr, "shared memory 0x%x (%zu bytes): ", key, size);
		perror("");
		exit(1);
	}
	return p;
}

static void removeShm(int key)
{
	int id = shmget(key, 0, 0);
	if (id >= 0) shmctl(id, IPC_RMID, NULL);
}

int main(int argc, char **argv)
{
	int keyBase, heartBeat, mmcTable, queues[64], nQueue, i;
	int rm = argc == 3 && strcmp(argv[1], "-r") == 0;
	if (argc != 2 && !rm) {
		fprintf(stderr, "usage: mmc_platform [-r] UASYS_HOME\n");
		return 1;
	}
	readSysConf(argv[argc - 1], &keyBase, &heartBeat, &mmcTable, queues, &nQueue);
	if (rm) {
		removeShm(keyBase + heartBeat);
		removeShm(keyBase + mmcTable);
		for (i = 0; i < nQueue; i++) {
			int id = msgget(keyBase + queues[i], 0);
			if (id >= 0) msgctl(id, IPC_RMID, NULL);
		}
		printf("removed HEART_BEAT, MMC_TABLE and %d queues\n", nQueue);
		return 0;
	}
	create(keyBase + heartBeat, HEART_BEAT_SIZE);
	mmc_table_t *tbl = create(keyBase + mmcTable, sizeof(mmc_table_t));
	fillTable(argv[1], tbl);
	printf("HEART_BEAT 0x%x, MMC_TABLE 0x%x with %d commands\n", keyBase + heartBeat, keyBase + mmcTable, tbl->nCmd);
	return 0;
}
