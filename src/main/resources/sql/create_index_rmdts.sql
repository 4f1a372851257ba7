CREATE INDEX ${prefix}_rmdts1 ON ${prefix}_rmdts (entry_id)
