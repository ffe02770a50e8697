-- The "memcached" database: key c1, value c2, and serial_no, which grows with each write
-- (insert or update) so the producer can load only what changed.
CREATE SEQUENCE IF NOT EXISTS main_repo_serial;

CREATE TABLE IF NOT EXISTS main_repo (
    c1 VARCHAR(250) PRIMARY KEY,
    c2 MEDIUMTEXT,
    serial_no BIGINT NOT NULL DEFAULT NEXT VALUE FOR main_repo_serial,
    KEY serial_no (serial_no)
);

CREATE TRIGGER IF NOT EXISTS main_repo_serial_on_update BEFORE UPDATE ON main_repo
    FOR EACH ROW SET NEW.serial_no = NEXT VALUE FOR main_repo_serial;
