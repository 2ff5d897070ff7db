-- Options.sqlite, attached as "options". DBHelper reads the first row and writes
-- "WHERE z_pk=1", so exactly one row with Z_PK=1.
CREATE TABLE ZOPTIONS (
  Z_PK INTEGER PRIMARY KEY,
  ZSANSKRITVOICE INTEGER,     -- 0 none, 1 Sanskrit, 2 English pose-name voice
  ZTEACHERVOICE INTEGER,
  ZPLAYVIDEOATSTART INTEGER,
  ZTIMERPERIODTYPE INTEGER,   -- 0 = no timer signal
  ZRELAXPOSEENABLED INTEGER,
  ZRELAXTRACKIDENTIFIER TEXT, -- relax track id from res/xml/relax_tracks, NULL = none
  ZRELAXPOSEDURATION INTEGER, -- minutes
  ZNAME TEXT, ZEMAIL TEXT, ZPASSWORD TEXT,
  ZAGE INTEGER,
  ZWEIGHT TEXT, ZHEIGHT TEXT,
  ZMEASUREMENTSYSTEM INTEGER, -- 1 = metric
  ZGROUP INTEGER              -- gender, index into R.array.genders
);
INSERT INTO ZOPTIONS VALUES (1, 1, 1, 0, 0, 0, NULL, 5, '', '', '', 0, '0', '0', 1, 0);
