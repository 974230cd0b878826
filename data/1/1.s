3/1.map,/t1.png
82,2
5d_r
48,d_l,8,4,guard,/npc.s
45,d_l,6,12,goblin1,
45,d_r,14,17,goblin2,
46,u_l,18,15,wolf,
7
