CREATE TABLE ${prefix}_rmdts (
  name VARCHAR(255) NOT NULL,
  entry_id INT NOT NULL,
  ts TIMESTAMP
)
