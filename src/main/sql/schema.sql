CREATE TABLE IF NOT EXISTS piezometre_photo (
  codepiezometre integer NOT NULL,
  photosite text
);
