-- Stand-in for the Oracle server: the schema that the example and the tests call, in PostgreSQL.
-- Statements are separated by a backslash; OUT parameters are declared INOUT.
DROP TABLE IF EXISTS dp_item\
CREATE TABLE dp_item (id numeric PRIMARY KEY, name varchar(100), price numeric, flag boolean,
    qty bigint, weight real, created timestamp)\
DROP FUNCTION IF EXISTS dp_add_item\
CREATE FUNCTION dp_add_item(p_id numeric, p_name varchar DEFAULT NULL, p_price numeric DEFAULT NULL,
    p_flag boolean DEFAULT NULL, p_qty bigint DEFAULT NULL, p_weight real DEFAULT NULL,
    p_created timestamp DEFAULT NULL) RETURNS void AS $$
BEGIN
    INSERT INTO dp_item VALUES (p_id, p_name, p_price, p_flag, p_qty, p_weight, p_created);
END $$ LANGUAGE plpgsql\
DROP FUNCTION IF EXISTS dp_total\
CREATE FUNCTION dp_total() RETURNS numeric AS $$
    SELECT coalesce(sum(price), 0) FROM dp_item
$$ LANGUAGE sql\
DROP FUNCTION IF EXISTS dp_item_name\
CREATE FUNCTION dp_item_name(p_id numeric) RETURNS varchar AS $$
    SELECT name FROM dp_item WHERE id = p_id
$$ LANGUAGE sql\
DROP FUNCTION IF EXISTS dp_has_item\
CREATE FUNCTION dp_has_item(p_id numeric) RETURNS boolean AS $$
    SELECT exists(SELECT 1 FROM dp_item WHERE id = p_id)
$$ LANGUAGE sql\
DROP FUNCTION IF EXISTS dp_add_qty\
CREATE FUNCTION dp_add_qty(p_id numeric, p_qty INOUT numeric) AS $$
BEGIN
    UPDATE dp_item SET qty = coalesce(qty, 0) + p_qty WHERE id = p_id RETURNING qty INTO p_qty;
END $$ LANGUAGE plpgsql\
DROP FUNCTION IF EXISTS dp_item_price\
CREATE FUNCTION dp_item_price(p_id numeric, p_price INOUT numeric) AS $$
    SELECT price FROM dp_item WHERE id = p_id
$$ LANGUAGE sql\
DROP FUNCTION IF EXISTS dp_items\
CREATE FUNCTION dp_items(p_min numeric DEFAULT 0) RETURNS refcursor AS $$
DECLARE
    c refcursor;
BEGIN
    OPEN c FOR SELECT id, name, price FROM dp_item WHERE price >= p_min ORDER BY id;
    RETURN c;
END $$ LANGUAGE plpgsql\
DROP FUNCTION IF EXISTS dp_items_out\
CREATE FUNCTION dp_items_out(p_min numeric, p_items INOUT refcursor) AS $$
BEGIN
    OPEN p_items FOR SELECT id, name, price FROM dp_item WHERE price >= p_min ORDER BY id;
END $$ LANGUAGE plpgsql;
