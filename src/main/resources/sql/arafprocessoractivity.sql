-- ProcessorActivityLogger's table (MariaDB): one row per ProcessorActivityEvent; INFO and REASON
-- hold the event's info and reason lists as "key=value;key=value".
CREATE TABLE ARAFPROCESSORACTIVITY (
    PROCESSORID INT,
    ACTIONID INT,
    RESOURCEID INT,
    STATUSID INT,
    INFO VARCHAR(4000),
    REASON VARCHAR(4000)
);
