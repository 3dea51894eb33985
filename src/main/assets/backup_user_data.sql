DROP TABLE IF EXISTS history_items_backup;
CREATE TABLE history_items_backup AS SELECT * FROM history_items;
