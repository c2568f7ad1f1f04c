-- Stand-in for the host's database: recorded sequences and the two functions the uploaders call.
CREATE TABLE IF NOT EXISTS sequence (
    id bigint PRIMARY KEY,
    recorded timestamp NOT NULL,
    recordist text NOT NULL,
    latitude double precision,
    longitude double precision,
    species text
);

CREATE OR REPLACE FUNCTION sequence_to_json(sequence_id bigint) RETURNS text AS $$
    SELECT row_to_json(s)::text FROM sequence s WHERE s.id = sequence_id
$$ LANGUAGE sql STABLE;

-- Leaves out who recorded the sequence and where.
CREATE OR REPLACE FUNCTION sequence_to_json_anon(sequence_id bigint) RETURNS text AS $$
    SELECT json_build_object('id', id, 'recorded', recorded, 'species', species)::text FROM sequence WHERE id = sequence_id
$$ LANGUAGE sql STABLE;

INSERT INTO sequence VALUES
    (1, '2026-07-14 22:31:05', 'Anna Muster', 46.3611, 7.1657, 'Pipistrellus pipistrellus'),
    (2, '2026-07-15 23:02:40', 'Anna Muster', 46.3612, 7.1660, 'Myotis daubentonii'),
    (3, '2026-08-02 21:47:12', 'Beat Keller', 47.3601, 8.4549, 'Nyctalus noctula')
ON CONFLICT (id) DO NOTHING;
