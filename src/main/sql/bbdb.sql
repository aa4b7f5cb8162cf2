-- Source of the asset database src/main/assets/bbdb (read by common/DataBaseHelper).
-- Rebuild it from the project root with:
--   rm -f src/main/assets/bbdb && sqlite3 src/main/assets/bbdb < src/main/sql/bbdb.sql
--
-- Table Quotes, one verse a row (King James Version, public domain):
--   _id        ids 1..N with no gaps (getNextQuote wraps on the row count)
--   quoteVal   verse text, quoteAuth its reference (used when no translation applies)
--   shown      1 once picked as a verse of the day, reset to 0 when all were shown
--   date       millis of local midnight of the day the row was picked (0 = never)
--   dateadd    datetime of the last advance by updateTime
--   quoteLike  like flag
--   <lang>_ind / <lang>_txt  reference and text in that language; both non-NULL replace
--              quoteAuth/quoteVal. Every language code of res/raw/lan_lw needs both columns.

CREATE TABLE Quotes (
    _id INTEGER PRIMARY KEY,
    quoteVal TEXT NOT NULL,
    quoteAuth TEXT NOT NULL,
    shown INTEGER NOT NULL DEFAULT 0,
    date INTEGER NOT NULL DEFAULT 0,
    dateadd TEXT,
    quoteLike INTEGER NOT NULL DEFAULT 0,
    en_ind TEXT,
    en_txt TEXT,
    es_ind TEXT,
    es_txt TEXT,
    he_ind TEXT,
    he_txt TEXT
);

INSERT INTO Quotes (_id, quoteVal, quoteAuth, es_ind, es_txt, he_ind, he_txt) VALUES
(1, 'Have not I commanded thee? Be strong and of a good courage; be not afraid, neither be thou dismayed: for the LORD thy God is with thee whithersoever thou goest.', 'Joshua 1:9',
    'Josué 1:9', 'Mira que te mando que te esfuerces y seas valiente: no temas ni desmayes, porque Jehová tu Dios será contigo en dondequiera que fueres.',
    'יהושע א:ט', 'הלוא צויתיך חזק ואמץ אל תערץ ואל תחת כי עמך יהוה אלהיך בכל אשר תלך'),
(2, 'Fear thou not; for I am with thee: be not dismayed; for I am thy God: I will strengthen thee; yea, I will help thee; yea, I will uphold thee with the right hand of my righteousness.', 'Isaiah 41:10',
    'Isaías 41:10', 'No temas, que yo soy contigo; no desmayes, que yo soy tu Dios que te esfuerzo: siempre te ayudaré, siempre te sustentaré con la diestra de mi justicia.',
    'ישעיהו מא:י', 'אל תירא כי עמך אני אל תשתע כי אני אלהיך אמצתיך אף עזרתיך אף תמכתיך בימין צדקי'),
(3, 'I can do all things through Christ which strengtheneth me.', 'Philippians 4:13',
    'Filipenses 4:13', 'Todo lo puedo en Cristo que me fortalece.',
    NULL, NULL),
(4, 'God is our refuge and strength, a very present help in trouble.', 'Psalm 46:1',
    'Salmos 46:1', 'Dios es nuestro amparo y fortaleza, nuestro pronto auxilio en las tribulaciones.',
    'תהלים מו:ב', 'אלהים לנו מחסה ועז עזרה בצרות נמצא מאד'),
(5, 'For I know the thoughts that I think toward you, saith the LORD, thoughts of peace, and not of evil, to give you an expected end.', 'Jeremiah 29:11',
    'Jeremías 29:11', 'Porque yo sé los pensamientos que tengo acerca de vosotros, dice Jehová, pensamientos de paz, y no de mal, para daros el fin que esperáis.',
    'ירמיהו כט:יא', 'כי אנכי ידעתי את המחשבת אשר אנכי חשב עליכם נאם יהוה מחשבות שלום ולא לרעה לתת לכם אחרית ותקוה'),
(6, 'Come unto me, all ye that labour and are heavy laden, and I will give you rest.', 'Matthew 11:28',
    'Mateo 11:28', 'Venid a mí todos los que estáis trabajados y cargados, que yo os haré descansar.',
    NULL, NULL),
(7, 'And we know that all things work together for good to them that love God, to them who are the called according to his purpose.', 'Romans 8:28',
    NULL, NULL,
    NULL, NULL),
(8, 'Trust in the LORD with all thine heart; and lean not unto thine own understanding.', 'Proverbs 3:5',
    NULL, NULL,
    'משלי ג:ה', 'בטח אל יהוה בכל לבך ואל בינתך אל תשען');
