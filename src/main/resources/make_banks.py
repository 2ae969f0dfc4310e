#!/usr/bin/env python3
"""Writes the resource banks RP<n> beside this script: python3 make_banks.py

All art is blank: every image is a PNG of one flat colour. Sounds are a few synthesised notes.
Formats are those read by ResourceLoader, GameCanvas and MapRenderer.loadStage.
"""
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(v): return struct.pack('>B', v & 0xff)
def u16(v): return struct.pack('>H', v & 0xffff)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)


# ------------------------------------------------------------------ containers

def write_bank(n, entries):
    """entries: {entry index: bytes or (bytes, type byte)}; gaps become empty entries."""
    items = [entries.get(i, b'') for i in range(max(entries) + 1)]
    items = [e if isinstance(e, tuple) else (e, 0) for e in items]
    wide = any(len(d) > 0xffff for d, t in items)
    out = u8(1 if wide else 0) + u16(len(items))   # flags bit 0: 4-byte sizes
    out += b''.join(struct.pack('>I' if wide else '>H', len(d)) for d, t in items)
    out += b''.join(u8(t) for d, t in items)
    data = b''.join(d for d, t in items)
    with open(os.path.join(OUT, 'RP%d' % n), 'wb') as f:
        f.write(out + s32(len(data)) + data)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h              # filter byte 0, then RGB pixels
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def add_sheet(entries, bank, entry, image_entry, frames, rgb):
    """Sprite table at entry and its flat image at image_entry. frames: (offX, offY, w, h);
    every frame takes its pixels from (0, 0) of an image as large as the largest frame."""
    cols = [[f[0] for f in frames], [f[1] for f in frames], [0] * len(frames), [0] * len(frames),
            [f[2] for f in frames], [f[3] for f in frames], [0] * len(frames), [0] * len(frames),
            [f[2] for f in frames], [f[3] for f in frames]]
    table = b''.join(s16(v) for col in cols for v in col)        # stored by column
    # image id, a spare byte, length (4 + table), layout 0 (ten 2-byte fields), frame count
    entries[entry] = u16(bank << 10 | image_entry) + u8(0) + s16(4 + len(table)) + u16(0) \
        + u16(len(frames)) + table
    entries[image_entry] = png(max(1, max(f[2] for f in frames)), max(1, max(f[3] for f in frames)), rgb)


def centred(w, h): return (-(w // 2), -(h // 2), w, h)


def anims(block):
    """block: list of (loops, [(frame, ms, dx, dy), ...]); dx, dy are reported on entering a frame."""
    out = u8(len(block))
    for loops, frames in block:
        out += u8(1 if loops else 0) + u8(len(frames))
        for frame, ms, dx, dy in frames:
            out += u8(frame) + u16(ms) + struct.pack('>bb', dx, dy)
    return out


def glyph_font():  # frames for chars 32..127
    return [(0, 0, 4 if c == ' ' else 3 if c in "il!.,':;|" else 7, 12) for c in map(chr, range(32, 128))]


def midi(notes):
    def vlq(v):
        out = [v & 0x7f]
        while v > 0x7f:
            v >>= 7
            out.insert(0, 0x80 | (v & 0x7f))
        return bytes(out)
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'   # tempo 120 bpm, piano
    for pitch, ticks in notes:
        track += b'\x00\x90' + bytes([pitch, 90]) + vlq(ticks) + b'\x80' + bytes([pitch, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(tones, rate=8000):
    """8-bit mono PCM; tones: (frequency, ms) square waves at low volume."""
    data = b''
    for freq, ms in tones:
        period = rate // freq
        data += bytes(148 if i % period < period // 2 else 108 for i in range(rate * ms // 1000))
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


# ------------------------------------------------------------------ text (ids 0..101)
# columns: en, fr, it, de, es, pt (ids 1024..1029); ids not listed are empty strings

TEXT = {
    0: ['English'] * 6, 1: ['Deutsch'] * 6, 2: ['Francais'] * 6, 3: ['Italiano'] * 6,
    4: ['Espanol'] * 6, 85: ['Portugues'] * 6,
    5: ['About', 'A propos', 'Info', 'Info', 'Acerca de', 'Sobre'],
    6: ['Help', 'Aide', 'Aiuto', 'Hilfe', 'Ayuda', 'Ajuda'],
    7: ['More games', 'Plus de jeux', 'Altri giochi', 'Mehr Spiele', 'Mas juegos', 'Mais jogos'],
    8: ['Exit', 'Quitter', 'Esci', 'Beenden', 'Salir', 'Sair'],
    9: ['Options', 'Options', 'Opzioni', 'Optionen', 'Opciones', 'Opcoes'],
    10: ['Pause', 'Pause', 'Pausa', 'Pause', 'Pausa', 'Pausa'],
    11: ['Resume', 'Reprendre', 'Riprendi', 'Weiter', 'Seguir', 'Continuar'],
    12: ['Roll to the goal.', "Roule jusqu'au but.", 'Rotola fino al traguardo.', 'Roll bis zum Ziel.',
         'Rueda hasta la meta.', 'Rola ate a meta.'],
    13: ['Controls', 'Commandes', 'Comandi', 'Steuerung', 'Controles', 'Controlos'],
    14: ['Objects', 'Objets', 'Oggetti', 'Objekte', 'Objetos', 'Objetos'],
    15: ['Tips', 'Conseils', 'Consigli', 'Tipps', 'Consejos', 'Dicas'],
    16: ['Quit to menu', 'Retour au menu', 'Torna al menu', 'Zum Menue', 'Volver al menu', 'Voltar ao menu'],
    17: ['Stage clear!', 'Niveau fini !', 'Livello finito!', 'Level geschafft!', 'Nivel superado!',
         'Fase concluida!'],
    19: ['Left and right tilt the world. Fire jumps. The right softkey pauses.',
         'Gauche et droite inclinent le monde. Feu pour sauter. La touche droite met en pause.',
         'Sinistra e destra inclinano il mondo. Fuoco per saltare. Il tasto destro mette in pausa.',
         'Links und rechts kippen die Welt. Feuer springt. Die rechte Taste pausiert.',
         'Izquierda y derecha inclinan el mundo. Fuego salta. La tecla derecha pausa.',
         'Esquerda e direita inclinam o mundo. Fogo salta. A tecla direita pausa.'],
    21: ['Collect the markers. Eat fruit to grow. Avoid the stars: they split you.',
         'Ramasse les marques. Mange des fruits pour grandir. Evite les etoiles: elles te divisent.',
         'Raccogli i segni. Mangia frutta per crescere. Evita le stelle: ti dividono.',
         'Sammle die Marken. Iss Obst, um zu wachsen. Meide die Sterne: sie teilen dich.',
         'Recoge las marcas. Come fruta para crecer. Evita las estrellas: te dividen.',
         'Apanha as marcas. Come fruta para crescer. Evita as estrelas: elas dividem-te.'],
    22: ['Roll slowly near edges. Jump to leave a wheel. Reach the goal to finish.',
         'Roule lentement pres des bords. Saute pour quitter une roue. Atteins le but pour finir.',
         'Rotola piano vicino ai bordi. Salta per lasciare una ruota. Raggiungi il traguardo.',
         'Roll langsam an Kanten. Spring, um ein Rad zu verlassen. Erreiche das Ziel.',
         'Rueda despacio cerca de los bordes. Salta para dejar una rueda. Llega a la meta.',
         'Rola devagar perto das bordas. Salta para sair de uma roda. Chega a meta.'],
    23: ['Select', 'Choisir', 'Scegli', 'Waehlen', 'Elegir', 'Escolher'],
    24: ['Back', 'Retour', 'Indietro', 'Zurueck', 'Atras', 'Voltar'],
    25: ['Select', 'Choisir', 'Scegli', 'Waehlen', 'Elegir', 'Escolher'],
    26: ['Enable sound?', 'Activer le son ?', 'Attivare il suono?', 'Ton einschalten?', 'Activar sonido?',
         'Ativar som?'],
    27: ['Yes', 'Oui', 'Si', 'Ja', 'Si', 'Sim'],
    28: ['No', 'Non', 'No', 'Nein', 'No', 'Nao'],
    29: ['A rolling game', 'Un jeu qui roule', 'Un gioco che rotola', 'Ein Spiel zum Rollen',
         'Un juego que rueda', 'Um jogo que rola'],
    30: ['Placeholder art', 'Images provisoires', 'Grafica provvisoria', 'Vorlaeufige Grafik',
         'Graficos provisionales', 'Graficos provisorios'],
    31: ['Tilt the world and roll to the goal.', "Incline le monde et roule jusqu'au but.",
         'Inclina il mondo e rotola al traguardo.', 'Kippe die Welt und roll zum Ziel.',
         'Inclina el mundo y rueda hasta la meta.', 'Inclina o mundo e rola ate a meta.'],
    36: ['Music on', 'Musique oui', 'Musica si', 'Musik an', 'Musica si', 'Musica sim'],
    37: ['Music off', 'Musique non', 'Musica no', 'Musik aus', 'Musica no', 'Musica nao'],
    38: ['Change', 'Changer', 'Cambia', 'Aendern', 'Cambiar', 'Mudar'],
    39: ['Later', 'Plus tard', 'Dopo', 'Spaeter', 'Luego', 'Depois'],
    40: ['Continue', 'Continuer', 'Continua', 'Weiter', 'Continuar', 'Continuar'],
    41: ['New game', 'Nouvelle partie', 'Nuova partita', 'Neues Spiel', 'Nueva partida', 'Novo jogo'],
    42: ['Reset progress', 'Effacer la progression', 'Azzera i progressi', 'Fortschritt loeschen',
         'Borrar progreso', 'Apagar progresso'],
    43: ['Erase all progress?', 'Effacer toute la progression ?', 'Cancellare tutti i progressi?',
         'Gesamten Fortschritt loeschen?', 'Borrar todo el progreso?', 'Apagar todo o progresso?'],
    44: ['Open more games? The game will close.', 'Voir plus de jeux ? Le jeu va se fermer.',
         'Aprire altri giochi? Il gioco si chiudera.', 'Mehr Spiele oeffnen? Das Spiel wird beendet.',
         'Abrir mas juegos? El juego se cerrara.', 'Abrir mais jogos? O jogo vai fechar.'],
    45: ['Exit the game?', 'Quitter le jeu ?', 'Uscire dal gioco?', 'Spiel beenden?', 'Salir del juego?',
         'Sair do jogo?'],
    # gameplay hints, shown by hotspot types 1..13
    48: ['Tilt to roll', 'Incline pour rouler', 'Inclina per rotolare', 'Kippen zum Rollen',
         'Inclina para rodar', 'Inclina para rolar'],
    50: ['Press fire to jump', 'Appuie sur feu pour sauter', 'Premi fuoco per saltare', 'Feuer zum Springen',
         'Pulsa fuego para saltar', 'Carrega em fogo para saltar'],
    51: ['Collect the markers', 'Ramasse les marques', 'Raccogli i segni', 'Sammle die Marken',
         'Recoge las marcas', 'Apanha as marcas'],
    55: ['Eat fruit to grow', 'Mange des fruits pour grandir', 'Mangia frutta per crescere',
         'Iss Obst zum Wachsen', 'Come fruta para crecer', 'Come fruta para crescer'],
    57: ['Stars split you', 'Les etoiles te divisent', 'Le stelle ti dividono', 'Sterne teilen dich',
         'Las estrellas te dividen', 'As estrelas dividem-te'],
    59: ['Ride the lift', "Monte sur l'ascenseur", "Sali sull'ascensore", 'Fahr mit dem Lift',
         'Sube al ascensor', 'Sobe no elevador'],
    63: ['Hold on the wheel, jump to let go', 'Tiens la roue, saute pour lacher',
         'Tieniti alla ruota, salta per lasciarla', 'Halt dich am Rad, spring zum Loslassen',
         'Agarrate a la rueda, salta para soltarte', 'Agarra a roda, salta para largar'],
    64: ['Bounce on the arrow', 'Rebondis sur la fleche', 'Rimbalza sulla freccia', 'Spring auf dem Pfeil',
         'Rebota en la flecha', 'Salta na seta'],
    65: ['Mines stick to you', 'Les mines collent a toi', 'Le mine si attaccano a te', 'Minen haften an dir',
         'Las minas se pegan a ti', 'As minas colam-se a ti'],
    66: ['Watch out for chasers', 'Attention aux chasseurs', 'Attento agli inseguitori', 'Vorsicht vor Jaegern',
         'Cuidado con los cazadores', 'Cuidado com os cacadores'],
    67: ['The hover lift throws you up', 'Le plateau te lance en haut', 'La piattaforma ti lancia in alto',
         'Die Plattform wirft dich hoch', 'La plataforma te lanza arriba', 'A plataforma lanca-te para cima'],
    68: ['Roll through the boost', "Passe par l'elan", 'Passa sul turbo', 'Roll durch den Schub',
         'Pasa por el impulso', 'Passa pelo impulso'],
    69: ['Reach the goal', 'Atteins le but', 'Raggiungi il traguardo', 'Erreiche das Ziel', 'Llega a la meta',
         'Chega a meta'],
    70: ['Effects on', 'Effets oui', 'Effetti si', 'Effekte an', 'Efectos si', 'Efeitos sim'],
    71: ['Effects off', 'Effets non', 'Effetti no', 'Effekte aus', 'Efectos no', 'Efeitos nao'],
    72: ['Exit', 'Quitter', 'Esci', 'Beenden', 'Salir', 'Sair'],
    77: ['Loading', 'Chargement', 'Caricamento', 'Laden', 'Cargando', 'A carregar'],
    78: ['Coins: ', 'Pieces : ', 'Monete: ', 'Muenzen: ', 'Monedas: ', 'Moedas: '],
    81: ['Try again', 'Reessaie', 'Riprova', 'Nochmal', 'Intentalo otra vez', 'Tenta outra vez'],
    82: ['Stage ', 'Niveau ', 'Livello ', 'Level ', 'Nivel ', 'Fase '],
    83: ['All stages cleared!', 'Tous les niveaux finis !', 'Tutti i livelli finiti!', 'Alle Level geschafft!',
         'Todos los niveles superados!', 'Todas as fases concluidas!'],
    84: ['Version ', 'Version ', 'Versione ', 'Version ', 'Version ', 'Versao '],
    89: ['Good luck!', 'Bonne chance !', 'Buona fortuna!', 'Viel Erfolg!', 'Buena suerte!', 'Boa sorte!'],
    90: ['Buy the full game?', 'Acheter le jeu complet ?', 'Comprare il gioco completo?', 'Vollversion kaufen?',
         'Comprar el juego completo?', 'Comprar o jogo completo?'],
    91: ['Demo: play %U stages.', 'Demo : joue %U niveaux.', 'Demo: gioca %U livelli.', 'Demo: spiele %U Level.',
         'Demo: juega %U niveles.', 'Demo: joga %U fases.'],
    93: ['Buy full game', 'Acheter le jeu', 'Compra il gioco', 'Vollversion kaufen', 'Comprar el juego',
         'Comprar o jogo'],
    94: ['Demo over', 'Fin de la demo', 'Demo finita', 'Demo vorbei', 'Fin de la demo', 'Fim da demo'],
    95: ['DEMO'] * 6,
    96: ['Back', 'Retour', 'Indietro', 'Zurueck', 'Atras', 'Voltar'],
    97: ['Play demo', 'Jouer la demo', 'Gioca la demo', 'Demo spielen', 'Jugar la demo', 'Jogar a demo'],
    98: ['Play', 'Jouer', 'Gioca', 'Spielen', 'Jugar', 'Jogar'],
    100: ['Buy', 'Acheter', 'Compra', 'Kaufen', 'Comprar', 'Comprar'],
    101: ['You finished every stage!', 'Tu as fini tous les niveaux !', 'Hai finito tutti i livelli!',
          'Du hast alle Level geschafft!', 'Has terminado todos los niveles!', 'Terminaste todas as fases!'],
}


def text_table(locale):
    out = u16(102)
    for i in range(102):
        b = TEXT.get(i, [''] * 6)[locale].encode('ascii')
        out += u16(len(b)) + b                      # DataInputStream.readUTF form
    return out


# ------------------------------------------------------------------ stages
# Stage i is level id LEVELS[i] (MapRenderer.lightmapTable order), bank id >> 10, entry 0.
# floor: heights at x = 36, 240, 480, ..., W - 36 (one per cell edge), so W = 240 * (len - 1).
# Keep neighbouring heights different: perfectly flat or vertical edges can miss sweep hits.
# Objects give only x; their y follows the floor. markers: (first x, count) rows 40 apart.
# track: (x, length); rail: (x, width); disc: (x, radius); sprite: (type 0..15, x);
# hint: (x, hotspot type 1..13: 1 tilt 2 jump 3 markers 4 fruit 5 stars 6 lift 7 wheel
# 8 arrow 9 mines 10 chasers 11 hover lift 12 boost 13 goal).
# A star splits a vehicle, and one that has eaten no fruit is lost: put a fruit before a star.
# Lifts, hover lifts and wheels take a vehicle that jumps onto them; rolling passes them by.

LEVELS = [18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264,
          20480, 16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312]

STAGES = [
    # 0: RP18 (shows the intro cutscene first)
    dict(floor=[600, 596, 590, 584, 590, 596, 600, 606, 600, 594, 600],
         markers=[(500, 4), (1200, 4), (1800, 3)], fruit=[1000], disc=[(1500, 30)],
         sprite=[(0, 1600), (1, 800)], hint=[(300, 1), (700, 2), (1100, 3), (2100, 13)]),
    # 1: RP14
    dict(floor=[590, 584, 578, 572, 566, 572, 578, 584, 590, 596, 590, 584],
         markers=[(400, 5), (1500, 4)], pend=[900], arrow=[1900], sprite=[(2, 1200), (3, 2200)],
         hint=[(1750, 8)]),
    # 2: RP26
    dict(floor=[600, 606, 612, 606, 600, 594, 588, 594, 600, 606, 612, 606, 600],
         markers=[(350, 3), (1550, 4), (2200, 4)], fruit=[600], track=[(900, 500)], gauge=[1800],
         sprite=[(4, 2000), (5, 2450)], hint=[(450, 4)]),
    # 3: RP22
    dict(floor=[610, 604, 598, 592, 586, 592, 598, 604, 610, 616, 610, 604, 598, 604],
         markers=[(400, 4), (1100, 3), (1800, 4), (2500, 3)], fruit=[1300], star=[1500], lift=[900], ctrl=[2200],
         sprite=[(6, 2650), (7, 600)], hint=[(760, 6), (1350, 5)]),
    # 4: RP10
    dict(floor=[600, 594, 588, 582, 576, 582, 588, 594, 600, 606, 612, 606, 600, 594, 600],
         markers=[(400, 4), (1000, 4), (2200, 3), (2800, 4)], fruit=[2400], chaser=[1400], boost=[2000],
         disc=[(700, 40), (2600, 25)], sprite=[(8, 1700), (9, 2950)], hint=[(1150, 10), (1880, 12)]),
    # 5: RP19
    dict(floor=[590, 596, 602, 608, 602, 596, 590, 584, 578, 584, 590, 596, 602, 596, 590, 584],
         markers=[(400, 4), (1500, 4), (2700, 5)], fruit=[2200], mine=[1200], rail=[(1800, 120)],
         sprite=[(10, 2500), (11, 3000)], hint=[(1050, 9)]),
    # 6: RP15
    dict(floor=[600, 594, 600, 606, 600, 594, 588, 594, 600, 606, 600],
         markers=[(400, 3), (1000, 3), (1900, 3)], pend=[700], hover=[1300],
         sprite=[(12, 1700), (13, 2000)], hint=[(1150, 11)]),
    # 7: RP27
    dict(floor=[596, 590, 584, 578, 584, 590, 596, 602, 596, 590, 584, 590],
         markers=[(350, 4), (1250, 3), (2000, 4)], fruit=[1400], track=[(600, 600)], wheel=[1700],
         sprite=[(14, 2200), (15, 900)], hint=[(1550, 7)]),
    # 8: RP23
    dict(floor=[600, 606, 600, 594, 588, 582, 588, 594, 600, 606, 600, 594, 600],
         markers=[(400, 4), (1200, 3), (2300, 4)], fruit=[800, 1400], star=[1000], split=[1600], arrow=[2100], lift=[2250],
         sprite=[(0, 500), (6, 2500)], hint=[(850, 5)]),
    # 9: RP11
    dict(floor=[580, 586, 592, 598, 604, 598, 592, 586, 580, 586, 592, 598, 604, 598],
         markers=[(400, 4), (1500, 3), (2200, 4)], chaser=[1200], lift=[1900], disc=[(2400, 30)],
         sprite=[(1, 700), (7, 2700)], hint=[(1000, 10)]),
    # 10: RP20
    dict(floor=[600, 594, 588, 582, 588, 594, 600, 606, 612, 618, 612, 606, 600, 594, 600],
         markers=[(400, 4), (1200, 4), (2500, 4)], fruit=[1800], mine=[900], gauge=[1500], boost=[2200],
         sprite=[(2, 2600), (8, 3000)], hint=[(2080, 12)]),
    # 11: RP16
    dict(floor=[610, 604, 598, 604, 610, 616, 610, 604, 598, 592, 586, 592, 598, 604, 610, 604],
         markers=[(400, 4), (1200, 3), (1900, 3), (2600, 4)], pend=[900], rail=[(1500, 160)], ctrl=[2300],
         sprite=[(3, 2800), (9, 3100)], hint=[(300, 1)]),
    # 12: RP28
    dict(floor=[600, 606, 612, 606, 600, 594, 600, 606, 600, 594, 600],
         markers=[(400, 4), (1300, 3), (1900, 3)], track=[(700, 500)], hover=[1600],
         sprite=[(4, 2000)], hint=[(1450, 11)]),
    # 13: RP24
    dict(floor=[590, 584, 590, 596, 602, 608, 602, 596, 590, 584, 578, 584],
         markers=[(400, 4), (1050, 3), (2200, 3)], fruit=[560, 1180], star=[800], split=[1300], wheel=[1900],
         sprite=[(5, 2350)], hint=[(680, 5), (1750, 7)]),
    # 14: RP12
    dict(floor=[600, 594, 588, 594, 600, 606, 612, 606, 600, 594, 588, 594, 600],
         markers=[(400, 4), (1200, 3), (2100, 4)], fruit=[1400], chaser=[1000], arrow=[1800],
         sprite=[(10, 2450), (11, 2650)], hint=[(1650, 8)]),
    # 15: RP21
    dict(floor=[596, 602, 608, 602, 596, 590, 584, 590, 596, 602, 608, 602, 596, 590],
         markers=[(400, 4), (1300, 4), (2400, 4)], mine=[1000, 1060], disc=[(1600, 35)],
         sprite=[(12, 2200), (13, 2700)], hint=[(850, 9)]),
    # 16: RP17
    dict(floor=[600, 606, 600, 594, 588, 582, 576, 582, 588, 594, 600, 606, 600, 594, 600],
         markers=[(400, 4), (1200, 4), (2500, 4)], fruit=[2000], pend=[800], gauge=[1600],
         sprite=[(14, 2400), (15, 2800)], hint=[(650, 4)]),
    # 17: RP29
    dict(floor=[590, 584, 578, 584, 590, 596, 602, 608, 602, 596, 590, 584, 578, 584, 590, 596],
         markers=[(400, 4), (1600, 3), (2200, 3), (2900, 3)], track=[(900, 600)], rail=[(1900, 120)],
         boost=[2600], sprite=[(0, 3050)], hint=[(2480, 12)]),
    # 18: RP25
    dict(floor=[600, 594, 588, 594, 600, 606, 600, 594, 588, 594, 600],
         markers=[(350, 3), (1000, 4), (1750, 3)], lift=[700], hover=[1400], sprite=[(1, 1950)],
         hint=[(560, 6), (1250, 11)]),
    # 19: RP13
    dict(floor=[600, 606, 612, 606, 600, 594, 588, 594, 600, 606, 600, 594],
         markers=[(350, 4), (1150, 3), (2000, 4)], fruit=[1300], chaser=[900], wheel=[1600],
         sprite=[(2, 2100)], hint=[(1450, 7), (2340, 13)]),
]

ROWS = 5          # row 0 sky, floor in rows 1-2, rows 3-4 margin for chasers knocked down
GROUND = 1100     # the filled edge every floor and wall shape maps to (below the tilted view)
THEMES = [(70, 160, 60), (200, 170, 90), (100, 110, 150), (150, 70, 50), (110, 80, 140)]
# MapSprite bounds (x, y, w, h) around its position, by type, from MapSprite.computeBounds
SPRITE_BOUNDS = {0: (-89, -181, 179, 179), 1: (-80, -91, 161, 89), 2: (-61, -104, 127, 106),
                 3: (-58, -79, 121, 201), 4: (-72, -173, 145, 173), 5: (-76, -173, 145, 173),
                 6: (-28, -84, 56, 86), 7: (-39, -61, 80, 63), 8: (-56, -167, 117, 170),
                 9: (-60, -167, 117, 170), 10: (-37, -285, 66, 286), 11: (-37, -236, 81, 238),
                 12: (0, 0, 60, 40), 13: (-72, -173, 145, 173), 14: (-76, -173, 145, 173),
                 15: (-22, -133, 45, 136)}
# per-cell array groups of MapRenderer.loadStage step 7, in the order each flag bit reads them
GROUPS = [(1, ['map']), (2, ['meta', 'types']), (4, ['codes']), (8, ['aux', 'extra']),
          (0x10, ['shot', 'front', 'mid', 'trig', 'back', 'eff']), (0x20, ['coin']),
          (0x40, ['switch', 'sign', 'gate', 'wall']), (0x80, ['trap', 'haz'])]


def level(index, st):
    fl = st['floor']
    assert all(a != b for a, b in zip(fl, fl[1:])), index
    cols, W = len(fl) - 1, 240 * (len(fl) - 1)
    px = [36] + [240 * i for i in range(1, cols)] + [W - 36]
    counts = {}

    def fy(x):              # floor height under x
        i = max(j for j in range(cols) if px[j] <= x)
        return fl[i] + (fl[i + 1] - fl[i]) * (x - px[i]) // (px[i + 1] - px[i])

    def cell(x, y):
        assert 0 <= x < W and 0 <= y < 240 * ROWS, (index, x, y)
        return (x // 240, y // 240)

    def put(group, x, y):   # objects that go into the one cell holding (x, y)
        c = counts.setdefault(cell(x, y), {})
        c[group] = c.get(group, 0) + 1

    def cover(group, x, y, w, h):  # objects listed in every cell a rectangle covers
        (l, t), (r, b) = cell(x, y), cell(x + w - 1, y + h - 1)
        assert (r - l + 1) * (b - t + 1) <= 40
        for row in range(t, b + 1):
            for col in range(l, r + 1):
                put(group, col * 240, row * 240)

    def shape(rect, pts, rgb):
        """type-1 mode-0 shape: straight collidable curves through pts (drawn left to right for a
        floor), filled down to GROUND over the x range of pts."""
        cover('map', *rect)
        out = u8(0x11) + b''.join(s16(v) for v in rect)          # type 1, mode 0; cell rectangle
        out += s16(pts[0][0]) + s16(GROUND) + s16(pts[-1][0]) + s16(GROUND)  # in x -> out y
        out += s16(0) + s32(rgb[0] << 16 | rgb[1] << 8 | rgb[2]) + u8(0) + u8(len(pts) - 1)
        for i in range(len(pts) - 1):
            (x0, y0), (x1, y1) = pts[i], pts[i + 1]
            # 0x80 start given, 0x20 collidable; controls on the ends make a straight line
            out += (u8(0xa0) + s16(x0) + s16(y0)) if i == 0 else u8(0x20)
            out += s16(x0) + s16(y0) + s16(x1) + s16(y1) + s16(x1) + s16(y1) + s16(1000)
        return out + u8(0)                                        # no second curve list

    def placements(group, xs, lift, extra=b''):
        out = s16(len(xs))
        for x in xs:
            put(group, x, fy(x) - lift)
            out += s16(x) + s16(fy(x) - lift) + extra            # absolute form: X < 32768
        return out

    rgb = THEMES[index // 4]
    dark = tuple(v // 2 for v in rgb)
    T = -480
    shapes = [shape((0, 240, W, 480), list(zip(px, fl)), rgb),
              shape((0, 0, 240, 720), [(0, T + 4), (40, T), (44, fl[0] + 16)], dark),
              shape((W - 240, 0, 240, 720), [(W - 44, fl[-1] + 16), (W - 40, T), (W, T + 4)], dark)]
    body = s16(len(shapes)) + b''.join(shapes)
    marks = [x + 40 * k for x, n in st.get('markers', []) for k in range(n)]
    body += placements('shot', st.get('star', []), 12)           # step 9 HaloEffect
    body += placements('front', marks, 14)                        # step 10 Marker
    body += placements('mid', st.get('pend', []), 0)              # step 11 Pendulum
    body += placements('trig', st.get('chaser', []), 40)          # step 12 Chaser
    body += placements('back', st.get('fruit', []), 15, u8(0))    # step 13 TargetMarker (+skin)
    body += placements('eff', st.get('mine', []), 12)             # step 13 Mine
    sx, gx = 120, W - 200                                         # step 14 start, goal rectangle
    body += s16(sx) + s16(fy(sx) - 12) + s16(gx - 100) + s16(fy(gx) - 150) + s16(200) + s16(170)
    body += u8(len(st.get('track', [])))                          # step 15 tracks
    for x, n in st.get('track', []):
        y0, y1, top = fy(x) - 10, fy(x + n) - 30, fy(x) - 170
        cover('codes', x - 20, top - 20, n + 40, y0 - top + 40)
        body += s16(x - 20) + s16(top - 20) + s16(n + 40) + s16(y0 - top + 40) + u8(2)
        mx = x + n // 2                                           # up to an apex, then down
        for seg in [(x, y0, x, top, x + n // 4, top, mx, top),
                    (mx, top, x + 3 * n // 4, top, x + n, top, x + n, y1)]:
            body += s16(0) + b''.join(s16(v) for v in seg)        # phase step, 4 control points
    for group, key in [('aux', 'lift'), ('extra', 'hover')]:       # steps 16, 17
        body += u8(len(st.get(key, [])))
        for x in st.get(key, []):
            base = fy(x)
            for row in range((base - 200) // 240, base // 240 + 1):   # each row from top to base
                put(group, x, row * 240)
            body += s16(x) + s16(base) + s16(base - 200)          # platform rests 50 above base
    body += u8(len(st.get('rail', [])))                           # step 18 rails
    for x, w in st.get('rail', []):
        put('wall', x + w // 2, fy(x))                            # the cell of its centre
        body += s16(x) + s16(fy(x) - 20) + s16(w) + s16(40) + s32(0x996633)
    # step 18 wheels. A wheel pushes back a vehicle that rolls into it and holds one that jumps
    # onto it, so it hangs high enough (radius 40, 84 up) to roll under
    body += u8(len(st.get('wheel', [])))
    for x in st.get('wheel', []):
        put('gate', x, fy(x) - 84)
        body += s16(x) + s16(fy(x) - 84) + u8(40) + s32(0x336699) + u8(0) + u8(16)  # radius, inner, spin
    body += u8(len(st.get('arrow', [])))                          # step 19 arrows (bump on the floor)
    for x in st.get('arrow', []):
        put('sign', x, fy(x))
        body += s16(x) + s16(fy(x)) + s32(0xe05020)
    body += u8(len(st.get('gauge', [])))                          # step 20 gauges (top 110 up)
    for x in st.get('gauge', []):
        put('switch', x, fy(x) - 60)
        body += s16(x) + s16(fy(x) - 60) + u8(0)
    body += u8(len(st.get('sprite', [])))                         # step 21 map sprites
    for kind, x in st.get('sprite', []):
        bx, by, bw, bh = SPRITE_BOUNDS[kind]
        cover('trap', x + bx, fy(x) + by - (40 if kind == 12 else 0), bw, bh)
        body += u8(kind) + s32(0x6a8a3a) + s16(x)
        body += (s16(fy(x) - 40) + s16(60) + s16(40)) if kind == 12 else s16(fy(x))
    body += s16(len(st.get('disc', [])))                          # step 21 Halo discs
    for x, r in st.get('disc', []):
        y = fy(x) - 80
        cover('haz', x - r, y - r, 2 * r, 2 * r)
        body += s16(x) + s16(y) + s16(r) + s32(0xfff0a0) + u8(0)
    body += u8(len(st.get('hint', [])))                           # step 22 hotspots
    for x, kind in st.get('hint', []):
        put('coin', x, fy(x) - 55)
        body += s16(x - 30) + s16(fy(x) - 120) + s16(60) + s16(130) + u8(kind)
    body += u8(len(st.get('ctrl', [])))                           # kind 2 areas: every covered cell
    for x in st.get('ctrl', []):
        cover('coin', x - 60, fy(x) - 150, 120, 160)
        body += s16(x - 60) + s16(fy(x) - 150) + s16(120) + s16(160)
    # kind 3 (split) tests a small circle at the area centre: centre it on the rolling vehicle
    for key, half, w, h in [('split', 10, 20, 20), ('boost', 60, 120, 110)]:
        body += u8(len(st.get(key, [])))
        for x in st.get(key, []):
            y = fy(x) - 20 if key == 'split' else fy(x) - 100
            put('coin', x - half + w // 2, y + h // 2)
            body += s16(x - half) + s16(y) + s16(w) + s16(h)

    head = s16(0) + u8(cols) + u8(ROWS) + s16(0) + s16(0)         # step 6: grid at (0, 0)
    for row in range(ROWS):                                       # step 7: per-cell array sizes
        for col in range(cols):
            c = counts.get((col, row), {})
            flags = sum(bit for bit, names in GROUPS if any(c.get(n) for n in names))
            head += u8(flags)
            for bit, names in GROUPS:
                if flags & bit:
                    head += b''.join(u8(c.get(n, 0)) for n in names)
                    assert all(c.get(n, 0) < 128 for n in names)
    return head + body


# ------------------------------------------------------------------ banks

def main():
    # bank 1: text tables, then the sheets GameCanvas loads (1030..1040), images from 1041
    b = {i: text_table(i) for i in range(6)}
    menu_row = [(0, 0, 10, 24), (0, 0, 16, 24), (0, 0, 10, 24), (-10, 0, 20, 12), (-10, 0, 20, 12)]
    # dialog panels grow from the bottom centre; 4 and 5 mark the top and bottom of the text box
    overlay = [(-w // 2, -h, w, h) for w, h in [(80, 90), (160, 180), (240, 270), (320, 360)]]
    overlay += [(-150, -340, 300, 10), (-150, -70, 300, 10)]
    stage = [centred(4, 4), centred(2, 2), centred(10, 10), centred(4, 4), centred(10, 10),
             centred(4, 4), centred(4, 4), centred(4, 4), centred(8, 8), centred(4, 4)]
    sheets = [(menu_row, (230, 210, 160)), (overlay, (40, 60, 110)), (glyph_font(), (255, 255, 255)),
              (glyph_font(), (120, 72, 32)), (glyph_font(), (240, 200, 40)), (stage, (20, 20, 20)),
              ([centred(6, 4), centred(10, 6)], (180, 30, 30)),
              ([centred(12, 12), centred(14, 14), centred(18, 18), centred(22, 22)], (255, 230, 80)),
              ([(-8, -16, 16, 16 - 4 * k) for k in range(4)], (230, 60, 60)),
              ([centred(20, 20)] * 11, (90, 200, 90)), ([centred(4, 4)] * 30, (255, 255, 200))]
    for k, (frames, rgb) in enumerate(sheets):
        add_sheet(b, 1, 6 + k, 17 + k, frames, rgb)
    write_bank(1, b)

    # bank 2: stage objects. 2048 markers: 0 idle (loops), 1 pickup; 2049 fruit eaten;
    # 2053 chasers: animation k shows frame k of 2064; 2079-2083 empty palette patches
    b = {0: anims([(1, [(0, 500, 0, 0)]), (0, [(1, 100, 0, 0), (2, 100, 0, 0), (3, 100, 0, 0)])]),
         1: anims([(0, [(1, 120, 0, 0), (2, 120, 0, 0), (3, 120, 0, 0)])]),
         5: anims([(1, [(k, 200, 0, 0)]) for k in range(6)]),
         22: png(16, 16, (60, 60, 60))}
    add_sheet(b, 2, 7, 36, [centred(8, 8), centred(8, 8)], (200, 200, 200))
    add_sheet(b, 2, 16, 37, [centred(24, 24)] * 6, (80, 40, 120))
    add_sheet(b, 2, 17, 38, [centred(6, 6)] * 3, (255, 220, 0))
    write_bank(2, b)

    # bank 3: cutscene sprites. Every animation loops two frames and walks right (dx on entry)
    walk = [(1, [(k % 8, 150, 2 + k % 3, -2), ((k + 1) % 8, 150, 2 + k % 3, 2)]) for k in range(21)]
    b = {0: anims(walk), 1: anims(walk[:18])}
    add_sheet(b, 3, 2, 4, [(-12, -24, 24, 24)] * 8, (250, 200, 60))
    add_sheet(b, 3, 3, 5, [(-12, -24, 24, 24)] * 8, (250, 120, 60))
    write_bank(3, b)

    # bank 4: 4105 menu pieces (1, 2 dialog arrows; 4-7 stage stats icons; 8-12 stage wheel;
    # 14-17 stage arrows), 4106 bottom band, 4107 top band, 4121 stage select background
    buttons = [centred(10, 10), (-10, -12, 20, 12), (-10, 0, 20, 12), centred(10, 10),
               (0, -6, 12, 12), centred(12, 12), (0, -6, 12, 12), centred(12, 12)]
    buttons += [(130, -110, 100, 80)] * 5 + [centred(10, 10)]
    buttons += [(20, -90, 30, 40), (20, -90, 30, 40), (310, -90, 30, 40), (310, -90, 30, 40)]
    b = {25: png(360, 200, (90, 150, 210))}
    add_sheet(b, 4, 9, 26, buttons, (240, 160, 40))
    add_sheet(b, 4, 10, 27, [(0, 0, 360, 120)], (60, 140, 60))
    add_sheet(b, 4, 11, 28, [(-180, 0, 360, 60)], (60, 140, 60))
    write_bank(4, b)

    # bank 5: quarter sine wave, 64 steps, 8-bit fraction
    write_bank(5, {0: b''.join(s16(round(256 * math.sin(i * math.pi / 128))) for i in range(64))})

    # bank 6: splash font and its empty patch
    b = {2: b''}
    add_sheet(b, 6, 0, 3, glyph_font(), (200, 200, 255))
    write_bank(6, b)

    # bank 7: 7168 menu icons (each a hop that ends where it began), 7169 dialog
    # (0-2 shown, 3 open, 4 shown looping, 5 close), 7170 icon frames 0-29 and anchors 30-42
    hops = []
    for k in range(11):
        a, c, dx = 2 * k, 2 * k + 1, (k % 3 - 1) * 4
        hops.append((0, [(a, 400, 0, 0), (c, 250, dx, -8), (c, 250, dx, -4), (a, 250, -dx, 4),
                         (a, 400 + 100 * k, -dx, 8)]))
    shown = (0, [(3, 100, 0, 0)])
    dialog = [shown, shown, shown, (0, [(0, 80, 0, 0), (1, 80, 0, 0), (2, 80, 0, 0)]),
              (1, [(3, 1000, 0, 0)]), (0, [(2, 80, 0, 0), (1, 80, 0, 0), (0, 80, 0, 0)])]
    # anchors: icons stand on the bottom band (MainMenu adds 360 to y); on stage select it
    # also shifts them by 130, so those anchors sit higher
    icons = [centred(20, 20)] * 30 + [(30 + 50 * i, 40, 0, 0) for i in range(7)]
    icons += [(30 + 60 * i, -30, 0, 0) for i in range(6)]
    b = {0: anims(hops), 1: anims(dialog)}
    add_sheet(b, 7, 2, 3, icons, (250, 120, 160))
    write_bank(7, b)

    write_bank(8, {6: png(180, 240, (120, 180, 230))})            # 8198 cutscene tile

    # bank 9: menu music (MIDI), stage music (WAV), stage-clear jingle (MIDI)
    write_bank(9, {0: (midi([(60, 96), (64, 96), (67, 96), (72, 192)]), 2),
                   1: (wav([(262, 250), (330, 250), (392, 250), (330, 250)]), 1),
                   2: (midi([(67, 48), (72, 48), (76, 48), (79, 144)]), 2)})

    for i, st in enumerate(STAGES):
        write_bank(LEVELS[i] >> 10, {0: level(i, st)})


if __name__ == '__main__':
    main()
