-- Sequence blocks of the generic sequence generator (DB types 3 and 5, MariaDB/MySQL here):
-- increment_val is the block size; nextVal(sequence_id) moves current_val on by one block and
-- returns it, and the generator hands out the numbers after it. A sequence without a row starts
-- with a block of 1000, the generator's default. Load with: mariadb test < arsequencetable.sql
CREATE TABLE ARSEQUENCETABLE (
  sequence_id VARCHAR(128) NOT NULL PRIMARY KEY,
  increment_val INTEGER NOT NULL DEFAULT 1000,
  current_val BIGINT NOT NULL DEFAULT 0
);

DELIMITER //
CREATE FUNCTION nextVal(seq_id VARCHAR(128)) RETURNS INTEGER
MODIFIES SQL DATA
BEGIN
  INSERT INTO ARSEQUENCETABLE (sequence_id, current_val) VALUES (seq_id, 1000)
    ON DUPLICATE KEY UPDATE current_val = current_val + increment_val;
  RETURN (SELECT current_val FROM ARSEQUENCETABLE WHERE sequence_id = seq_id);
END//
DELIMITER ;
