-- Search data of the bundled sample map (src/main/assets/maps/kyiv.smdb), read by OfflineSearch.
-- A fictional small town centre inside lat 50.42..50.47, lon 30.49..30.56; the names match the
-- places, streets, house numbers and POIs of build/sample/kyiv.osm:
--   places: Kyiv (city), Pechersk (town), Nova Darnytsia (town), Lukianivka (village)
--   streets: Khreshchatyk, Volodymyrska Street, Velyka Vasylkivska Street,
--            Bohdana Khmelnytskoho Street, Instytutska Street (Kyiv); Lavrska Street, Mazepy Street (Pechersk)
--   POIs: Kyiv Coffee, Dnipro, Silpo, Khlib, Apteka 24, City Hospital and a nameless cafe
-- Rebuild with build/sample/make-smdb.sh.

CREATE TABLE city (id INTEGER PRIMARY KEY, name TEXT, longitude REAL, latitude REAL,
    city_type TEXT NOT NULL, nearestcity TEXT, nearestcitydistance REAL);
INSERT INTO city VALUES (1, 'Kyiv', 30.5234, 50.4501, 'city', NULL, NULL);
INSERT INTO city VALUES (2, 'Pechersk', 30.5450, 50.4300, 'town', NULL, NULL);
INSERT INTO city VALUES (3, 'Nova Darnytsia', 30.5550, 50.4400, 'town', NULL, NULL);
INSERT INTO city VALUES (4, 'Lukianivka', 30.4950, 50.4620, 'village', 'Kyiv', 2150);

CREATE TABLE street (id INTEGER PRIMARY KEY, name TEXT, citypart TEXT, city INTEGER,
    longitude REAL, latitude REAL);
INSERT INTO street VALUES (1, 'Khreshchatyk', 'Kyiv', 1, 30.5220, 50.4470);
INSERT INTO street VALUES (2, 'Volodymyrska Street', 'Kyiv', 1, 30.5140, 50.4530);
INSERT INTO street VALUES (3, 'Velyka Vasylkivska Street', 'Kyiv', 1, 30.5180, 50.4380);
INSERT INTO street VALUES (4, 'Bohdana Khmelnytskoho Street', 'Shevchenkivskyi', 1, 30.5110, 50.4460);
INSERT INTO street VALUES (5, 'Instytutska Street', 'Kyiv', 1, 30.5290, 50.4460);
INSERT INTO street VALUES (6, 'Lavrska Street', 'Pechersk', 2, 30.5500, 50.4310);
INSERT INTO street VALUES (7, 'Mazepy Street', 'Pechersk', 2, 30.5420, 50.4350);

CREATE TABLE building (id INTEGER PRIMARY KEY, name TEXT, street INTEGER, longitude REAL, latitude REAL);
INSERT INTO building VALUES (1, '1', 1, 30.5238, 50.4441);
INSERT INTO building VALUES (2, '2', 1, 30.5232, 50.4446);
INSERT INTO building VALUES (3, '10', 1, 30.5226, 50.4458);
INSERT INTO building VALUES (4, '22', 1, 30.5218, 50.4472);
INSERT INTO building VALUES (5, '22a', 1, 30.5215, 50.4476);
INSERT INTO building VALUES (6, '36', 1, 30.5205, 50.4490);
INSERT INTO building VALUES (7, '1', 2, 30.5150, 50.4520);
INSERT INTO building VALUES (8, '3', 2, 30.5145, 50.4526);
INSERT INTO building VALUES (9, '5', 3, 30.5182, 50.4384);
INSERT INTO building VALUES (10, '9', 6, 30.5502, 50.4312);

CREATE TABLE Types (id INTEGER PRIMARY KEY, nameicon TEXT, ordershow INTEGER, en TEXT, uk TEXT, ru TEXT);
INSERT INTO Types VALUES (1, 'poi_food', 1, 'Food', 'Їжа', 'Еда');
INSERT INTO Types VALUES (2, 'poi_shop', 2, 'Shops', 'Магазини', 'Магазины');
INSERT INTO Types VALUES (3, 'poi_health', 3, 'Health', 'Здоров''я', 'Здоровье');

CREATE TABLE poitype (typeid INTEGER, tagvalue TEXT, en TEXT, uk TEXT, ru TEXT);
INSERT INTO poitype VALUES (1, 'cafe', 'Cafe', 'Кав''ярня', 'Кафе');
INSERT INTO poitype VALUES (1, 'restaurant', 'Restaurant', 'Ресторан', 'Ресторан');
INSERT INTO poitype VALUES (2, 'supermarket', 'Supermarket', 'Супермаркет', 'Супермаркет');
INSERT INTO poitype VALUES (2, 'bakery', 'Bakery', 'Пекарня', 'Пекарня');
INSERT INTO poitype VALUES (3, 'pharmacy', 'Pharmacy', 'Аптека', 'Аптека');
INSERT INTO poitype VALUES (3, 'hospital', 'Hospital', 'Лікарня', 'Больница');

CREATE TABLE Poi (id INTEGER PRIMARY KEY, name TEXT NOT NULL, Latitude REAL, Longitude REAL,
    typeid INTEGER, subtype TEXT);
INSERT INTO Poi VALUES (1, 'Kyiv Coffee', 50.4490, 30.5230, 1, 'cafe');
INSERT INTO Poi VALUES (2, 'Dnipro', 50.4520, 30.5262, 1, 'restaurant');
INSERT INTO Poi VALUES (3, '', 50.4460, 30.5200, 1, 'cafe');
INSERT INTO Poi VALUES (4, 'Silpo', 50.4440, 30.5180, 2, 'supermarket');
INSERT INTO Poi VALUES (5, 'Khlib', 50.4505, 30.5150, 2, 'bakery');
INSERT INTO Poi VALUES (6, 'Apteka 24', 50.4480, 30.5300, 3, 'pharmacy');
INSERT INTO Poi VALUES (7, 'City Hospital', 50.4420, 30.5350, 3, 'hospital');
