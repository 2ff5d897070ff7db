-- QRPrograms.sqlite: the main database DBHelper opens (in its constructor).
-- Columns are upper-case, Core-Data style, because DBHelper reads them back with
-- getColumnIndex("ZNAME") etc. (case-sensitive). ZUSERPROGRAMS, TICKET*, history are
-- NOT created here: DBHelper creates them on first open (also in its constructor).

CREATE TABLE ZPROGRAM (
  Z_PK INTEGER PRIMARY KEY,
  ZNAME TEXT,
  ZIMAGE TEXT,          -- drawable file name, program_thumb_<n>.png
  ZINFORMATION TEXT,
  ZDURATION INTEGER,    -- seconds, the sum of the program's pose durations
  ZISREADONLY INTEGER,  -- 1 = catalogue or copied catalogue program
  ZIDENTIFIER TEXT,     -- catalogue: an entry of R.array.programs_info; user programs: a UUID
  ZAGEMIN INTEGER, ZAGEMAX INTEGER,
  ZWEIGHTMIN INTEGER, ZWEIGHTMAX INTEGER,  -- kg
  ZPLAYLIST INTEGER DEFAULT 0              -- ZPLAYLIST.Z_PK, 0 = no music
);
CREATE TABLE ZPOSE (
  Z_PK INTEGER PRIMARY KEY,
  ZDURATION INTEGER,        -- seconds
  ZASANAIDENTIFIER TEXT,    -- ZASANA.ZIDENTIFIER in the AsanasBase files
  ZVOICE TEXT,              -- teacher voice, in the localized voice folder
  ZBREATHCOUNT INTEGER DEFAULT 0
);
CREATE TABLE Z_2PROGRAM (Z_2POSES INTEGER, Z_3PROGRAM INTEGER, PRIMARY KEY (Z_2POSES, Z_3PROGRAM));
CREATE TABLE Z_3LEVELS (Z_3LEVELS INTEGER, Z_4LEVELS INTEGER, PRIMARY KEY (Z_3LEVELS, Z_4LEVELS));
CREATE TABLE Z_3TARGETS (Z_3TARGETS INTEGER, Z_7TARGETS INTEGER, PRIMARY KEY (Z_3TARGETS, Z_7TARGETS));
-- Only the keys are read; the names live in R.array.program_levels / program_goals, same order.
CREATE TABLE ZPROGRAMLEVEL (Z_PK INTEGER PRIMARY KEY);
CREATE TABLE ZPROGRAMTARGET (Z_PK INTEGER PRIMARY KEY);
CREATE TABLE ZPLAYLIST (
  Z_PK INTEGER PRIMARY KEY,
  ZISINTERNAL INTEGER,
  ZISPAID INTEGER,
  ZTITLE TEXT   -- internal: title, file /music/<title, spaces as _>.mp3; user track: full path
);
CREATE TABLE ZPROGRAMLOG (
  Z_PK INTEGER PRIMARY KEY,
  ZDURATION INTEGER,   -- minutes
  ZPROGRAM INTEGER,
  ZDATE TEXT,          -- yyyy-MM-dd HH:mm:ss
  ZNAME TEXT,
  ZLEVELTITLE TEXT
);

-- Levels 1-4 Beginner, Intermediate, Advanced, Guru; 5 = any level (PersonalYogaTeacherActivity).
-- No catalogue program uses level 5, so QuickRecipes' remove-last drops only its empty header.
INSERT INTO ZPROGRAMLEVEL VALUES (1), (2), (3), (4), (5);
-- Goals 1 Flexibility, 2 Strength, 3 Relaxation, 4 Healthy back, 5 Meditation, 6 Other.
-- Goals 5 and 6 have no catalogue program: QuickRecipes drops the last two goal-list entries.
INSERT INTO ZPROGRAMTARGET VALUES (1), (2), (3), (4), (5), (6);

-- Catalogue programs: all Z_PK < 26 (QuickRecipesActivity, PersonalYogaTeacherActivity);
-- 6 is the free program (DBHelper.getAllFreeProgramVoices).
INSERT INTO ZPROGRAM (Z_PK, ZNAME, ZIMAGE, ZINFORMATION, ZDURATION, ZISREADONLY, ZIDENTIFIER, ZAGEMIN, ZAGEMAX, ZWEIGHTMIN, ZWEIGHTMAX, ZPLAYLIST) VALUES
 (1, 'Morning Wake-Up',   'program_thumb_1.png', 'A light standing sequence to start the day.',          900, 1, 'morning_wake_up',   14, 70, 35, 120, 1),
 (2, 'Strong Foundation', 'program_thumb_2.png', 'Standing and lying poses that build strength.',       1800, 1, 'strong_foundation', 16, 60, 40, 120, 0),
 (3, 'Evening Unwind',    'program_thumb_3.png', 'Calm forward bends and breathing before sleep.',      1500, 1, 'evening_unwind',    14, 80, 35, 130, 2),
 (4, 'Healthy Back',      'program_thumb_4.png', 'Gentle back bends and stretches for the spine.',      1200, 1, 'healthy_back',      18, 75, 40, 130, 0),
 (5, 'Power Flow',        'program_thumb_5.png', 'A demanding flow ending in shoulder stand and plough.', 2700, 1, 'power_flow',      18, 50, 45, 110, 7),
 (6, 'First Steps',       'program_thumb_6.png', 'Four basic poses for your very first practice.',       600, 1, 'first_steps',       12, 80, 30, 150, 0),
 (7, 'Inversion Mastery', 'program_thumb_7.png', 'Headstand and other poses for experienced students.', 3600, 1, 'inversion_mastery', 20, 45, 45, 100, 0),
 (8, 'Deep Stretch',      'program_thumb_8.png', 'Long holds that open hips, hamstrings and back.',     3000, 1, 'deep_stretch',      18, 60, 40, 110, 3);

INSERT INTO Z_3LEVELS (Z_3LEVELS, Z_4LEVELS) VALUES (1,1), (2,2), (3,1), (4,2), (5,3), (6,1), (7,4), (8,3);
INSERT INTO Z_3TARGETS (Z_3TARGETS, Z_7TARGETS) VALUES (1,1), (2,2), (3,3), (4,4), (5,2), (6,1), (7,2), (8,1);

-- Poses, numbered in program order (getAsanasIdsInProgram has no ORDER BY and returns
-- them by Z_PK). Breathing poses (asana 301) carry a breath count; each pose has a voice.
INSERT INTO ZPOSE (Z_PK, ZDURATION, ZASANAIDENTIFIER, ZVOICE, ZBREATHCOUNT) VALUES
 (1, 180, '1',   'voice_1.mp3',   0),
 (2, 180, '3',   'voice_3.mp3',   0),
 (3, 180, '8',   'voice_8.mp3',   0),
 (4, 180, '10',  'voice_10.mp3',  0),
 (5, 180, '301', 'voice_301.mp3', 18),
 (6, 300, '1',   'voice_1.mp3',   0),
 (7, 300, '8',   'voice_8.mp3',   0),
 (8, 300, '13',  'voice_13.mp3',  0),
 (9, 300, '10',  'voice_10.mp3',  0),
 (10, 300, '12', 'voice_12.mp3',  0),
 (11, 300, '4',  'voice_4.mp3',   0),
 (12, 300, '4',  'voice_4.mp3',   0),
 (13, 300, '12', 'voice_12.mp3',  0),
 (14, 300, '13', 'voice_13.mp3',  0),
 (15, 300, '301', 'voice_301.mp3', 30),
 (16, 300, '10', 'voice_10.mp3',  0),
 (17, 300, '10', 'voice_10.mp3',  0),
 (18, 300, '13', 'voice_13.mp3',  0),
 (19, 300, '4',  'voice_4.mp3',   0),
 (20, 300, '12', 'voice_12.mp3',  0),
 (21, 300, '1',  'voice_1.mp3',   0),
 (22, 300, '8',  'voice_8.mp3',   0),
 (23, 300, '3',  'voice_3.mp3',   0),
 (24, 600, '13', 'voice_13.mp3',  0),
 (25, 600, '16', 'voice_16.mp3',  0),
 (26, 600, '17', 'voice_17.mp3',  0),
 (27, 150, '1',  'voice_1.mp3',   0),
 (28, 150, '3',  'voice_3.mp3',   0),
 (29, 150, '4',  'voice_4.mp3',   0),
 (30, 150, '10', 'voice_10.mp3',  0),
 (31, 600, '16', 'voice_16.mp3',  0),
 (32, 600, '17', 'voice_17.mp3',  0),
 (33, 900, '18', 'voice_18.mp3',  0),
 (34, 600, '29', 'voice_29.mp3',  0),
 (35, 600, '12', 'voice_12.mp3',  0),
 (36, 300, '301', 'voice_301.mp3', 30),
 (37, 600, '8',  'voice_8.mp3',   0),
 (38, 600, '12', 'voice_12.mp3',  0),
 (39, 600, '17', 'voice_17.mp3',  0),
 (40, 600, '4',  'voice_4.mp3',   0),
 (41, 600, '13', 'voice_13.mp3',  0);

INSERT INTO Z_2PROGRAM (Z_2POSES, Z_3PROGRAM) VALUES
 (1,1), (2,1), (3,1), (4,1), (5,1),
 (6,2), (7,2), (8,2), (9,2), (10,2), (11,2),
 (12,3), (13,3), (14,3), (15,3), (16,3),
 (17,4), (18,4), (19,4), (20,4),
 (21,5), (22,5), (23,5), (24,5), (25,5), (26,5),
 (27,6), (28,6), (29,6), (30,6),
 (31,7), (32,7), (33,7), (34,7), (35,7), (36,7),
 (37,8), (38,8), (39,8), (40,8), (41,8);

-- Internal music. MusicTrack.showTo treats ids 0-6 as free and the rest as paid, so the
-- paid tracks are 7 and 8. Files are named after the lower-cased title, spaces as underscores.
INSERT INTO ZPLAYLIST (Z_PK, ZISINTERNAL, ZISPAID, ZTITLE) VALUES
 (1, 1, 0, 'Morning Breeze'),
 (2, 1, 0, 'Quiet Water'),
 (3, 1, 0, 'Forest Walk'),
 (7, 1, 1, 'Temple Bells'),
 (8, 1, 1, 'Mountain Sunrise');
