-- Tables that the DB sensor example reads: each row of events becomes an event, and the second
-- query adds the owner of the event's host from hosts.
CREATE TABLE hosts (
    name text PRIMARY KEY,
    owner text NOT NULL
);

CREATE TABLE events (
    id bigserial PRIMARY KEY,
    logged_at timestamp NOT NULL DEFAULT now(),
    host text NOT NULL REFERENCES hosts (name),
    message text NOT NULL
);

INSERT INTO hosts (name, owner) VALUES ('web01', 'ops'), ('db01', 'dba');

INSERT INTO events (host, message) VALUES
    ('web01', 'login accepted for deploy'),
    ('db01', 'checkpoint complete'),
    ('web01', 'session closed for deploy');
