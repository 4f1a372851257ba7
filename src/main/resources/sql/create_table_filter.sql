CREATE TABLE ${prefix}_filter (
  query_id INT NOT NULL,
  filter_name VARCHAR(200) NOT NULL,
  filter_value VARCHAR(255) NOT NULL,
  filter_rvalue VARCHAR(255)
)
