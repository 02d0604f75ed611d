-- Database error codes the database managers classify (MariaDB/MySQL).
-- Rows with TYPE=1 are read; ACTION 0 marks the pool dead (failover), any other ACTION retries
-- the transaction up to MaxTransactionRetries. ERRSTATE is the SQL state, matched when the code
-- has no row.
CREATE TABLE ARDBERRCODES (
  ERRCODE INTEGER NOT NULL,
  ERRSTATE VARCHAR(10),
  TYPE INTEGER NOT NULL,
  ACTION INTEGER NOT NULL
);
