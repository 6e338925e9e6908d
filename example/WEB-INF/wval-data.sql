-- The example's Validation data, loaded into a new database by the DataSource stand-in.
INSERT INTO WVAL.TWEBAPP (CODAPPL) VALUES ('DEMO');

INSERT INTO WVAL.TWRUOAP (CODRUOAPP, DESCRIZIONE) VALUES ('ADM', 'Amministratore'), ('USR', 'Utente');
INSERT INTO WVAL.TWAPRA (CODAPPL, CODRUOAPP) VALUES ('DEMO', 'ADM'), ('DEMO', 'USR');

INSERT INTO WVAL.TWGRUP (CODGRUPPO, DESCRIZIONE) VALUES ('SEDE', 'Sede centrale'), ('NEG01', 'Negozio 01'), ('NEG02', 'Negozio 02');
INSERT INTO WVAL.TWAUTRZ (CODAPPL, CODRUOAPP, CODGRUPPO) VALUES ('DEMO', 'ADM', 'SEDE'), ('DEMO', 'USR', 'NEG01'), ('DEMO', 'USR', 'NEG02');

-- mrossi: role USR through NEG01; BADGE is not declared by the descriptor
-- gbianchi (login DOM\gbianchi): ADM through SEDE and USR through NEG02, so the choice page comes up
INSERT INTO WVAL.TWUTE (UTENTE, NOME, COGNOME, SOC, CODAZ) VALUES ('MROSSI', 'Mario', 'Rossi', 'ESS', '0042'), ('GBIANCHI', 'Giulia', 'Bianchi', 'ESS', '0001');
INSERT INTO WVAL.TWUG (UTENTE, CODGRUPPO) VALUES ('MROSSI', 'NEG01'), ('GBIANCHI', 'SEDE'), ('GBIANCHI', 'NEG02');
INSERT INTO WVAL.TWUPAR (UTENTE, CODGRUPPO, PARAMETRO, VALORE) VALUES
  ('MROSSI', 'NEG01', 'STORE', '01'), ('MROSSI', 'NEG01', 'BADGE', '7781'),
  ('GBIANCHI', 'SEDE', 'STORE', '00'), ('GBIANCHI', 'SEDE', 'CNO', '12'),
  ('GBIANCHI', 'NEG02', 'STORE', '02');
