-- AsanasBase-ru.sqlite, attached as "asanasbase" (lang ru) or "asanasbaseru".
-- Same rows and Z_PKs in the en, ru and de files; only the texts differ.
-- Files: ZTHUMB is a bundled drawable (photo_thumb_<id>) or /thumbs/<name>; ZPHOTO and
-- ZFULLSCREENPHOTO in /image/; ZVIDEO and ZBREATHINGVIDEO in /iphone_video/; ZVOICE in the
-- localized voice folder.
CREATE TABLE ZASANALEVEL (Z_PK INTEGER PRIMARY KEY, ZIDENTIFIER INTEGER, ZTITLE TEXT);
CREATE TABLE ZASANAPOSITIONTYPE (Z_PK INTEGER PRIMARY KEY, ZIDENTIFIER INTEGER, ZTITLE TEXT);
CREATE TABLE ZASANA (
  Z_PK INTEGER PRIMARY KEY,
  ZIDENTIFIER TEXT,
  ZSANSKRITNAME TEXT,
  ZNAME TEXT,
  ZINFORMATION TEXT,
  ZDURATION INTEGER,              -- seconds
  ZISBREATHING INTEGER DEFAULT 0,
  ZBREATHCOUNT INTEGER DEFAULT 0,
  ZISOWN INTEGER DEFAULT 0,
  ZTHUMB TEXT, ZPHOTO TEXT, ZFULLSCREENPHOTO TEXT, ZVOICE TEXT, ZVIDEO TEXT, ZBREATHINGVIDEO TEXT
);
CREATE TABLE Z_1LEVELS (Z_1ASANAS1 INTEGER, Z_2LEVELS INTEGER, PRIMARY KEY (Z_1ASANAS1, Z_2LEVELS));
CREATE TABLE Z_1POSITIONTYPES (Z_1ASANAS INTEGER, Z_3POSITIONTYPES INTEGER, PRIMARY KEY (Z_1ASANAS, Z_3POSITIONTYPES));

INSERT INTO ZASANALEVEL VALUES (1, 1, 'Начинающий'), (2, 2, 'Средний'), (3, 3, 'Продвинутый'), (4, 4, 'Гуру');
INSERT INTO ZASANAPOSITIONTYPE VALUES (1, 1, 'Стоя'), (2, 2, 'Сидя'), (3, 3, 'Лёжа'), (4, 4, 'Перевёрнутые');

INSERT INTO ZASANA (Z_PK, ZIDENTIFIER, ZSANSKRITNAME, ZNAME, ZINFORMATION, ZDURATION, ZISBREATHING, ZBREATHCOUNT, ZTHUMB, ZPHOTO, ZFULLSCREENPHOTO, ZVOICE, ZVIDEO, ZBREATHINGVIDEO) VALUES
 (1, '1', 'Tadasana', 'Поза горы', 'Встаньте прямо, стопы вместе, руки вдоль тела. Дышите ровно.', 30, 0, 0, 'photo_thumb_1.png', 'photo_1.jpg', 'photo_fullscreen_1.jpg', 'voice_1.mp3', 'video_1.mp4', NULL),
 (2, '3', 'Vrikshasana', 'Поза дерева', 'Стойте на одной ноге, вторая стопа на внутренней стороне бедра. Смените сторону.', 30, 0, 0, 'photo_thumb_3.png', 'photo_3.jpg', 'photo_fullscreen_3.jpg', 'voice_3.mp3', 'video_3.mp4', NULL),
 (3, '4', 'Balasana', 'Поза ребёнка', 'Сядьте на пятки, наклонитесь вперёд и положите лоб на пол.', 40, 0, 0, 'photo_thumb_4.png', 'photo_4.jpg', 'photo_fullscreen_4.jpg', 'voice_4.mp3', 'video_4.mp4', NULL),
 (4, '8', 'Trikonasana', 'Поза треугольника', 'Ноги широко, одна рука к голени, другая вверх. Смените сторону.', 30, 0, 0, 'photo_thumb_8.png', 'photo_8.jpg', 'photo_fullscreen_8.jpg', 'voice_8.mp3', 'video_8.mp4', NULL),
 (5, '10', 'Bhujangasana', 'Поза кобры', 'Лягте на живот, ладони под плечами, поднимите грудь.', 30, 0, 0, 'photo_thumb_10.png', 'photo_10.jpg', 'photo_fullscreen_10.jpg', 'voice_10.mp3', 'video_10.mp4', NULL),
 (6, '12', 'Paschimottanasana', 'Наклон вперёд сидя', 'Сядьте, ноги прямые, наклонитесь к ногам.', 40, 0, 0, 'photo_thumb_12.png', 'photo_12.jpg', 'photo_fullscreen_12.jpg', 'voice_12.mp3', 'video_12.mp4', NULL),
 (7, '13', 'Setu Bandhasana', 'Поза моста', 'Лягте на спину, стопы на полу, поднимите таз.', 30, 0, 0, 'photo_thumb_13.png', 'photo_13.jpg', 'photo_fullscreen_13.jpg', 'voice_13.mp3', 'video_13.mp4', NULL),
 (8, '16', 'Sarvangasana', 'Стойка на плечах', 'Поднимите ноги и таз вверх, поддерживая спину руками.', 60, 0, 0, 'photo_thumb_16.png', 'photo_16.jpg', 'photo_fullscreen_16.jpg', 'voice_16.mp3', 'video_16.mp4', NULL),
 (9, '17', 'Halasana', 'Поза плуга', 'Из стойки на плечах опустите стопы на пол за головой.', 45, 0, 0, 'photo_thumb_17.png', 'photo_17.jpg', 'photo_fullscreen_17.jpg', 'voice_17.mp3', 'video_17.mp4', NULL),
 (10, '18', 'Sirsasana', 'Стойка на голове', 'Держите равновесие на предплечьях и макушке, ноги вверх.', 60, 0, 0, 'photo_thumb_18.png', 'photo_18.jpg', 'photo_fullscreen_18.jpg', 'voice_18.mp3', 'video_18.mp4', NULL),
 (11, '29', 'Kurmasana', 'Поза черепахи', 'Ноги широко, проведите руки под коленями и наклонитесь вперёд.', 45, 0, 0, 'photo_thumb_29.png', 'photo_29.jpg', 'photo_fullscreen_29.jpg', 'voice_29.mp3', 'video_29.mp4', NULL),
 (12, '301', 'Nadi Shodhana', 'Попеременное дыхание', 'Сядьте прямо и дышите поочерёдно через каждую ноздрю.', 60, 1, 6, 'photo_thumb_301.png', 'photo_301.jpg', 'photo_fullscreen_301.jpg', 'voice_301.mp3', NULL, 'breathing_301.mp4'),
 (13, '110', 'Savasana', 'Поза трупа', 'Лягте на спину, расслабьте руки и ноги и отдыхайте.', 300, 0, 0, 'photo_thumb_110.png', 'photo_110.jpg', 'photo_fullscreen_110.jpg', 'voice_110.mp3', 'video_110.mp4', NULL);

-- Levels: 1 Beginner, 2 Intermediate, 3 Advanced, 4 Guru.
INSERT INTO Z_1LEVELS (Z_1ASANAS1, Z_2LEVELS) VALUES (1,1), (2,1), (3,1), (4,2), (5,1), (6,2), (7,2), (8,3), (9,3), (10,4), (11,4), (12,1), (13,1);
-- Types: 1 Standing, 2 Sitting, 3 Lying, 4 Inverted.
INSERT INTO Z_1POSITIONTYPES (Z_1ASANAS, Z_3POSITIONTYPES) VALUES (1,1), (2,1), (3,2), (4,1), (5,3), (6,2), (7,3), (8,4), (9,4), (10,4), (11,2), (12,2), (13,3);
