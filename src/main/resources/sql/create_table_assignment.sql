CREATE TABLE assignment (
  project_id VARCHAR(50) NOT NULL,
  field INT NOT NULL,
  item VARCHAR(200) NOT NULL,
  assignee VARCHAR(50)
)
