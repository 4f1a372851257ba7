CREATE TABLE crosslink (
  project_id VARCHAR(50) NOT NULL,
  entry_id INT NOT NULL,
  link_project_id VARCHAR(50) NOT NULL,
  link_entry_id INT NOT NULL,
  PRIMARY KEY (project_id, entry_id, link_project_id, link_entry_id)
)
