INSERT INTO history_items SELECT * FROM history_items_backup;
DROP TABLE history_items_backup;
