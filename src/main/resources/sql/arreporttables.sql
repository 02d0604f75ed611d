-- Report runs (MariaDB/MySQL): one row per run table ARTT_<GLOBALID>, by session and server.
-- ReportOperations registers a run here, SessionInfo and resetReportDB drop the run tables they find.
CREATE TABLE ARREPORTTABLES (
  GLOBALID INTEGER NOT NULL PRIMARY KEY,
  SESSIONID VARCHAR(256),
  SERVERINFO VARCHAR(256),
  INSERTTIME DATETIME
);
